package rs.lib.mp.pixi

import app.core.GlCallback
import rs.core.thread.ThreadController

/**
 * The engine's renderer on its GL thread: it owns the stage and the ticker, and the GL surface
 * calls onSurfaceCreated and then onDrawFrame once a frame.
 */
class MpRenderer(val thread: ThreadController) {
    val ticker = thread.ticker
    val stage = Stage(this)
    val threadController: ThreadController get() = thread
    private val gl = Gl()
    var isReady = false
        private set

    private val afterFrame = ArrayList<GlCallback>()
    private var monitor: RenderMonitor? = null

    fun getGl(): Gl = gl

    fun runOnGlThread(block: () -> Unit) = thread.post(block)

    fun requireStage(): Stage = stage

    /** The texture the frame is drawn into, of the surface's size. */
    var mainTexture = Texture(this, 0, 0)

    /** While set, objects are drawn with this transform and clip instead of their own. */
    var customTransform: FloatArray? = null
    var customClipRect: Rectangle? = null

    /** Draws [o] now, inside another object's drawing; the GL stand-in draws nothing. */
    fun renderObject(o: DisplayObject) {
    }

    /**
     * Runs [callback] on this thread once the next frame has been drawn.
     */
    fun doAfterFrame(callback: GlCallback) {
        afterFrame.add(callback)
    }

    fun postAfterFrame(callback: GlCallback) = doAfterFrame(callback)

    fun post(callback: GlCallback) = doAfterFrame(callback)

    fun setMonitor(value: RenderMonitor?) {
        monitor = value
    }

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
        monitor?.onFrame(timeMs)
        runAfterFrame()
    }

    /**
     * Draws the frame again at the last frame's time (no time passes), e.g. for a screenshot.
     */
    fun onDrawFrame() {
        ticker.tick()
        runAfterFrame()
    }

    private fun runAfterFrame() {
        if (afterFrame.isEmpty()) return
        val callbacks = ArrayList(afterFrame)
        afterFrame.clear()
        for (callback in callbacks) callback.run()
    }

    inner class Gl {
        fun loadBitmapTexture(renderer: MpRenderer, path: String, flags: Int): MpBitmapTextureLoadTask =
            MpBitmapTextureLoadTask(renderer, path, flags)
    }
}
