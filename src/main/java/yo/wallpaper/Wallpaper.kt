package yo.wallpaper

import android.Manifest
import android.content.pm.PackageManager
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.debug.Log
import app.preload.SceneState
import app.sound.SoundManager
import gl.GlWallpaperSurface
import kj.ViewController
import landscape.LandscapeContent
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.MpRenderer
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The live wallpaper: each engine shows the village over a GL surface, preloaded by
 * [WallpaperPreloadTask] (the UI atlas and the landscape at the home location, or the one chosen)
 * and run by [WallpaperController], which pauses it while it is not seen.
 */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    /**
     * An engine over a GL surface: its GL thread, the view (stage, landscape nest) and the scene's
     * model (location and moment), made on the GL thread by [setupModel].
     */
    open inner class RsxGlWallpaperEngine : Engine() {
        private val surface = GlWallpaperSurface()
        val glThreadController: ThreadController
            get() = surface.threadController

        @get:JvmName("viewValue")
        val view = ViewController(surface.renderer)
        lateinit var glModel: SceneState
            private set
        val soundController = SoundManager()
        var isDestroyed = false
            private set

        fun getView(): ViewController = view

        fun glSurfaceView(): GlWallpaperSurface = surface

        /**
         * An engine that the wallpaper manager did not attach (made by its service alone) is no
         * preview.
         */
        override fun isPreview(): Boolean = runCatching { super.isPreview() }.getOrDefault(false)

        fun isPreviewMode(): Boolean = isPreview

        protected fun setupModel() {
            glThreadController.checkThread()
            glModel = SceneState("wallpaper")
        }

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
            surface.start { onGlSurfaceCreated() }
        }

        /** On the GL thread, once the surface exists. */
        protected open fun onGlSurfaceCreated() {
        }

        override fun onDestroy() {
            isDestroyed = true
            glThreadController.markDisposed(true)
            soundController.dispose()
            super.onDestroy()
        }
    }

    inner class WallpaperEngine : RsxGlWallpaperEngine() {
        val controller = WallpaperController(this)
        private val preloadTask = WallpaperPreloadTask(this)
        lateinit var landscapeContext: LandscapeContext
            private set

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
            preloadTask.start()
        }

        override fun onGlSurfaceCreated() {
            val mainThread = app.core.AppContext.mainThreadController
            mainThread.post { if (!isDestroyed) preloadTask.onGlSurfaceCreated() }
        }

        /**
         * The engine listens to nothing before the host is ready.
         */
        fun unregisterListeners() {
        }

        /**
         * The scene's model, the landscape context and the view's nest (on the GL thread).
         */
        fun setupContent() {
            setupModel()
            val context = LandscapeContext(view.renderer)
            context.locationController = glModel.location
            context.momentModel = glModel.momentModel
            landscapeContext = context
            view.setup(context, glModel)
        }

        /** Without the location permission the home location comes from the IP location. */
        fun checkLocationPermission() {
            val granted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!granted) Log.warning("Wallpaper", "no location permission")
        }

        /** On the GL thread: the preloaded landscape shows, and the controller takes over. */
        fun onLandscapeReady() {
            val landscape: LandscapeContent = checkNotNull(preloadTask.landscape)
            controller.onGlPreloaded()
            view.showLandscape(landscape)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) controller.onResume2() else controller.onPause2()
        }

        override fun onDestroy() {
            controller.dispose()
            preloadTask.cancel()
            super.onDestroy()
        }
    }
}

/** The host is ready (on the main thread): the render helper is made and the volume set. */
fun WallpaperController.onHostReady() {
    createRenderHelper()
    updateVolume()
}

fun MpRenderer.isReady(): Boolean = isReady

/** The GL thread still runs. */
fun MpRenderer.isAlive(): Boolean = !thread.isStopped && !thread.isDisposed()
