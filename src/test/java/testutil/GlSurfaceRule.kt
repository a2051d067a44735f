package testutil

import app.core.AppContext
import app.location.LocationController
import app.location.LocationManager
import engine.PhysicsEngine
import gl.GlSurface
import landscape.LandscapeContent
import landscape.LandscapeView
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.gl.landscape.context.LandscapeContext
import java.util.concurrent.atomic.AtomicBoolean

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

    /** A context showing the first run's home, its location living on the GL thread as the window's does. */
    fun newHomeContext(): LandscapeContext {
        val manager = LocationManager()
        val load = checkNotNull(manager.pendingUpdates)
        load.start()
        runMainUntil { load.isFinished }
        lateinit var location: LocationController
        onGl { location = LocationController(manager, "test") }
        val selected = AtomicBoolean()
        location.selectLocation("#home") { selected.set(true) }
        runMainUntil { selected.get() }
        return LandscapeContext(surface.renderer).also { it.locationController = location }
    }
}
