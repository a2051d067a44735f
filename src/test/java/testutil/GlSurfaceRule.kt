package testutil

import app.core.AppContext
import engine.PhysicsEngine
import gl.GlSurface
import landscape.LandscapeContent
import landscape.LandscapeView
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Starts the app's context and a GL surface for a test, and stops the surface after.
 */
class GlSurfaceRule : ExternalResource() {
    val surface = GlSurface()

    override fun before() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        surface.start()
    }

    override fun after() {
        surface.stop()
    }

    /**
     * Runs [block] on the GL thread and waits for it.
     */
    fun onGl(block: () -> Unit) {
        var done = false
        surface.threadController.post {
            block()
            done = true
        }
        runMainUntil { done }
    }

    /**
     * A plain landscape over the village's files and its view (not yet on the stage); on the GL thread.
     */
    fun newLandscapeView(): LandscapeView {
        val landscape = LandscapeContent()
        landscape.spineManager = PhysicsEngine.instance.getRuntime().getSpineApi().createSpineManager()
        landscape.init(LandscapeContext(surface.renderer), "assets://landscape/village")
        return LandscapeView(landscape).also { landscape.setView(it) }
    }
}
