package rs.lib.mp.pixi

class Rectangle(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    fun contains(px: Float, py: Float): Boolean = px >= x && px < x + width && py >= y && py < y + height

    override fun toString(): String = "Rectangle($x, $y, $width, $height)"
}
