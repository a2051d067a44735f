package gl

import android.view.View
import app.startup.MainActivity2
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.MpRenderer

/**
 * STAND-IN for the app's OpenGL surface view (Robolectric has no EGL). It is a plain view over a
 * [GlSurface]: once attached, the GL thread starts, tells the window the surface is ready and
 * dispatches [onSurfaceCreated] there; its size goes to the window and the renderer. The GL thread
 * outlives the view's detach (the window still flushes it) and ends once the window marks it
 * disposed. It draws nothing.
 */
class GlSurfaceView(private val window: MainActivity2) : View(window.getContext()) {
    private val surface = GlSurface()
    private var started = false
    val threadController: ThreadController
        get() = surface.threadController
    val renderer: MpRenderer
        get() = surface.renderer

    /**
     * Dispatched on the GL thread when the surface has been created.
     */
    val onSurfaceCreated = ObservableValue<Event>()
    var debugFlags = 0
        private set

    /**
     * Each touch on the surface (the main screen restarts its system UI timer on it). The touch then
     * goes to the stage on the GL thread, in the stage's coordinates (the surface's pixels).
     */
    val onTouch = ObservableValue<android.view.MotionEvent>()

    fun setDebugFlags(flags: Int) {
        debugFlags = flags
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (started) return
        started = true
        surface.start()
        // As on a device, the surface is created after the view is laid out: the code that adds the
        // view listens first.
        post {
            threadController.post {
                // The window's GL controller is known before it hears the surface is ready (a size
                // change on the main thread posts to it).
                window.glThreadController = threadController
                window.setSurfaceReady(true)
                onSurfaceCreated.dispatch(Event("surfaceCreated"))
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        threadController.post { renderer.onSurfaceChanged(w, h) }
        window.updateSurfaceSize(w, h)
    }

    override fun onTouchEvent(event: android.view.MotionEvent): Boolean {
        onTouch.dispatch(event)
        val action = when (event.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> MotionEvent.DOWN
            android.view.MotionEvent.ACTION_UP -> MotionEvent.UP
            android.view.MotionEvent.ACTION_MOVE -> MotionEvent.MOVE
            android.view.MotionEvent.ACTION_CANCEL -> MotionEvent.CANCEL
            else -> return true
        }
        val motion = MotionEvent(action, event.x, event.y)
        threadController.post { renderer.stage.dispatchMotion(motion) }
        return true
    }

}
