package rs.lib.mp.pixi

import math.Vector2

/** A filled convex polygon through its points, textured by [shape] over its uvs once it is set. */
class Convex : DisplayObject() {
    /** The polygon's colour (0xRRGGBB). */
    var color = 0xffffff

    var points: Array<Vector2> = emptyArray()
        private set
    var uvs: Array<Vector2> = emptyArray()
        private set

    /** The texture drawn over the polygon; null draws the plain colour. */
    var shape: Texture? = null

    fun setPoints(value: Array<Vector2>) {
        points = value
    }

    /** Each point's place in [shape] (0 to 1). */
    fun setUvs(value: Array<Vector2>) {
        uvs = value
    }
}
