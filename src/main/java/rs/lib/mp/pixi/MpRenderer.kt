package rs.lib.mp.pixi

import rs.core.thread.ThreadController

/**
 * The engine's renderer on its GL thread: it owns the stage and the ticker, and the GL surface
 * calls onSurfaceCreated and then onDrawFrame once a frame.
 */
class MpRenderer(val thread: ThreadController) {
    val ticker = thread.ticker
    val stage = Stage(this)
    private val gl = Gl()
    var isReady = false
        private set

    fun getGl(): Gl = gl

    fun onSurfaceCreated() {
        isReady = true
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        stage.width = width.toFloat()
        stage.height = height.toFloat()
    }

    /**
     * Draws a frame at [timeMs] of the surface's frame clock.
     */
    fun onDrawFrame(timeMs: Long) {
        ticker.tick(timeMs)
    }

    inner class Gl {
        fun loadBitmapTexture(renderer: MpRenderer, path: String, flags: Int): MpBitmapTextureLoadTask =
            MpBitmapTextureLoadTask(renderer, path, flags)
    }
}
