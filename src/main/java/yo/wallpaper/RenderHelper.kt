package yo.wallpaper

/**
 * Keeps the wallpaper's idle state: idle while its scene is not animated (then frames are drawn
 * on request only, see WallpaperController.renderFrame).
 */
class RenderHelper(private val controller: WallpaperController) {
    var isIdle = false
        private set
    private var disposed = false

    fun setIdle(value: Boolean) {
        if (disposed) return
        isIdle = value
    }

    fun dispose() {
        disposed = true
    }
}
