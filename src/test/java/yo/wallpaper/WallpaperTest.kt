/*
 * Builds the live wallpaper service as the system would and drives its engine by hand: onCreate
 * with the engine's own surface holder, then visibility changes. Once the view's load monitor
 * reports done, the engine's location controller should resolve to the home. The scene should then
 * show the home's landscape and keep rendering. Hiding the engine puts the renderer to sleep and
 * showing it wakes it; each change is awaited through device.runUntil rather than checked at once.
 */
package yo.wallpaper

import app.scene.HomeLandscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import testutil.AppTest
import yo.lib.mp.model.YoModel

/**
 * The live wallpaper's service, as the wallpaper manager starts it.
 */
class WallpaperTest : AppTest() {
    @Test
    fun engineLoadsTheVillageAtHomeAndPausesWhenHidden() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        engine.onCreate(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        val view = engine.getView()
        device.runUntil(60.0) { view.controller.loadMonitor.value }

        // The village at the home location.
        val home = checkNotNull(YoModel.locationManager.resolveId("#home"))
        val location = engine.glModel.locationController
        device.runUntil { location.resolvedId == home }
        val landscapeId = checkNotNull(view.scene.landscape.info).id
        // The expected id comes from the landscape manager's own lookup for #home, so the test
        // follows whatever landscape the home is given.
        assertEquals(YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"), landscapeId)
        assertTrue(view.scene.landscape is HomeLandscape)
        assertFalse(view.scene.renderer.isSleeping)

        // Hidden, the scene sleeps; seen again, it goes on.
        engine.onVisibilityChanged(false)
        device.runUntil { view.scene.renderer.isSleeping }
        engine.onVisibilityChanged(true)
        device.runUntil { !view.scene.renderer.isSleeping }
        engine.onDestroy()
    }
}
