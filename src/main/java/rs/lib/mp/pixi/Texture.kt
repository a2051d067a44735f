package rs.lib.mp.pixi

/**
 * A bitmap uploaded for drawing, known by its size.
 */
class Texture(val renderer: MpRenderer, val width: Int, val height: Int) {
    /** A region of [base]. */
    constructor(base: Texture, frame: Rectangle) : this(base.renderer, frame.width.toInt(), frame.height.toInt())

    /** The texture's region: (0, 0, [width], [height]). */
    fun getFrame(): Rectangle = Rectangle(0f, 0f, width.toFloat(), height.toFloat())

    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
