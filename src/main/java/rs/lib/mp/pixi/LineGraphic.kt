package rs.lib.mp.pixi

import math.Vector2

/** A straight line from [start] to [end] in one colour (0xRRGGBB), [thickness] pixels wide. */
class LineGraphic : DisplayObject() {
    var color = 0
        private set
    var start = Vector2()
        private set
    var end = Vector2()
        private set
    var thickness = 1f
        private set

    fun setColor(value: Int) {
        color = value
    }

    fun setStart(value: Vector2) {
        start = value
    }

    fun setEnd(value: Vector2) {
        end = value
    }

    fun setThickness(value: Float) {
        thickness = value
    }
}
