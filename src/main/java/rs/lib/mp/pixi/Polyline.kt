package rs.lib.mp.pixi

import math.RgbaColor
import math.Vector2

/** A line through a row of points, each point with its own colour. */
class Polyline : DisplayObject() {
    private var points: Array<Vector2> = emptyArray()
    private var colors: Array<RgbaColor> = emptyArray()
    private var thickness = 1f

    /** The line's colour (0xRRGGBB) where no point colours are set. */
    var color = 0xffffff

    fun setThickness(value: Float) {
        thickness = value
    }

    fun setPoints(value: Array<Vector2>) {
        points = value
    }

    fun setColors(value: Array<RgbaColor>) {
        colors = value
    }
}
