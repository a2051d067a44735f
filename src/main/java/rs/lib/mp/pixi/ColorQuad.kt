package rs.lib.mp.pixi

/**
 * A rectangle of [width] x [height] whose four corners (0 top left, 1 top right, 2 bottom right,
 * 3 bottom left) each have a colour and an alpha, blended across it.
 */
class ColorQuad : DisplayObject() {
    var width = 0f
    var height = 0f
    var colorTransform: ColorTransform? = null
    val vertexColors = IntArray(4) { 0xFFFFFF }
    val vertexAlphas = FloatArray(4) { 1f }

    fun setVertexColor(index: Int, color: Int, alpha: Float) {
        vertexColors[index] = color
        vertexAlphas[index] = alpha
    }
}
