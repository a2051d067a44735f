package rs.lib.mp.pixi

/**
 * A bitmap uploaded for drawing, known by its size.
 */
class Texture(val renderer: MpRenderer, val width: Int, val height: Int) {
    /** A region of [base]. */
    constructor(base: Texture, frame: Rectangle) : this(base.renderer, frame.width.toInt(), frame.height.toInt())

    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
