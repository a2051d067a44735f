package gl

import android.opengl.GLSurfaceView
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.MpRenderer

/**
 * STAND-IN for a live wallpaper's GL surface view (Robolectric has no EGL). Over a [GlSurface]:
 * its GL thread runs the renderer's surface-created and per-frame callbacks at a steady tick (until
 * its thread controller is marked disposed), [onSurfaceCreated] then runs there. It keeps the
 * render mode the code sets and draws nothing, so a requested render has nothing to add.
 */
class GlWallpaperSurface {
    private val surface = GlSurface()
    val threadController: ThreadController
        get() = surface.threadController
    val renderer: MpRenderer
        get() = surface.renderer
    var renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        private set

    fun start(onSurfaceCreated: () -> Unit) {
        surface.start()
        threadController.post(onSurfaceCreated)
    }

    fun setRenderMode(mode: Int) {
        renderMode = mode
    }

    fun requestRender() {
    }
}
