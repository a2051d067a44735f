package rs.lib.mp.pixi

import math.Vector2

/**
 * A strip of [thickness] through a row of points (a rope), smoothed between them; a textured path
 * draws its [shape] along the strip.
 */
class Path(val isTextured: Boolean = false) : DisplayObject() {
    /** The strip's colour (0xRRGGBB). */
    var color = 0xffffff
    var thickness = 1f
    private var smoothing = 0

    /** The points, each may be moved in place. */
    var points: Array<Vector2> = emptyArray()
        private set

    /** The texture drawn along the strip. */
    var shape: Texture? = null

    /** Each segment is drawn as [value] smaller ones. */
    fun setSmoothing(value: Int) {
        smoothing = value
    }

    fun setPoints(value: Array<Vector2>) {
        points = value
    }

    /** The length of the line through the points. */
    val length: Float
        get() {
            var sum = 0f
            for (i in 1 until points.size) sum += (points[i] - points[i - 1]).length()
            return sum
        }
}
