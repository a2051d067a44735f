package gl

import android.os.Handler
import android.os.HandlerThread
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.MpRenderer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * STAND-IN for the OpenGL surface (Robolectric has no EGL). It runs a GL thread that calls the
 * renderer's onSurfaceCreated once and then onDrawFrame every [frameMs] of real time, with a
 * steady frame clock (until [stop], or until its thread controller is marked disposed), and draws
 * nothing. Its size is [width] x [height] pixels.
 */
class GlSurface(private val frameMs: Long = 16L, private val width: Int = 720, private val height: Int = 1280) {
    private val thread = HandlerThread("GL").apply { start() }
    private val handler = Handler(thread.looper)
    val threadController: ThreadController = ThreadController.of(thread.looper)
    val renderer = MpRenderer(threadController)
    private var clock: ScheduledExecutorService? = null
    private var frameTimeMs = 0L

    private val frame = Runnable {
        // The owner is disposed: the thread ends, after the work queued before this frame.
        if (threadController.isDisposed()) {
            stop()
            return@Runnable
        }
        frameTimeMs += frameMs
        renderer.onDrawFrame(frameTimeMs)
    }

    fun start() {
        handler.post {
            renderer.onSurfaceCreated()
            renderer.onSurfaceChanged(width, height)
        }
        clock = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleAtFixedRate({ handler.post(frame) }, frameMs, frameMs, TimeUnit.MILLISECONDS)
        }
    }

    fun stop() {
        clock?.shutdownNow()
        thread.quitSafely()
    }
}
