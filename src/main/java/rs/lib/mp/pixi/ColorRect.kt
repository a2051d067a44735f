package rs.lib.mp.pixi

/** A rectangle of one colour (0xRRGGBB), [width] x [height] from its origin. */
class ColorRect : Container() {
    @get:JvmName("widthValue") @set:JvmName("widthValue")
    var width = 0f
    var height = 0f
    @get:JvmName("colorValue") @set:JvmName("colorValue")
    var color = 0

    fun getWidth(): Float = width

    fun setWidth(value: Float) {
        width = value
    }

    fun setColor(value: Int) {
        color = value
    }

    /** Shows the changes at once; nothing is drawn here, so there is nothing to redo. */
    fun frameUpdate(ms: Long) {
    }
}
