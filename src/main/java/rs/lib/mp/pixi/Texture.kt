package rs.lib.mp.pixi

/**
 * A bitmap uploaded for drawing, known by its size.
 */
class Texture(val renderer: MpRenderer, val width: Int, val height: Int) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
