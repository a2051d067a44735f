package app.effects

import android.widget.ListView
import catalog.CategoryItem
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.AppTest
import testutil.tapGl
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * The ocean opened from the organizer (the HUD's landscape button) has the egg hunt on:
 * its egg rises in the sea, and a tap on it through the GL view counts it found.
 */
class OceanEggHuntTest : AppTest() {
    @Test
    fun theOceanPickedInTheOrganizerShowsTheEggAndATapCountsItFound() {
        val main = launch().get().mainFragment!!
        val host = main.win.glView.landscapeHost
        device.tapGl(main, host.screen.landscapeButton)
        val organizer = { main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment? }
        val ocean = NativeLandscapeIds.ID_LANDSCAPE_OCEAN
        device.runUntil { organizer()?.takeIf { it.isVisible }?.rows?.any { it is CategoryItem && it.id == ocean } == true }
        organizer()!!.requireView().findViewById<ListView>(R.id.landscape_list)!!
            .performItemClick(null, organizer()!!.rows.indexOfFirst { it is CategoryItem && it.id == ocean }, 0)
        device.runUntil { runCatching { host.landscape.info?.id }.getOrNull() == ocean }

        // The egg, under the water from its first tick, rises where it is placed to the surface and
        // floats there (a tap on the HUD over the view's top left corner, where it showed unplaced,
        // counted nothing).
        val landscape = host.landscape as OceanLandscape
        var egg: EggActor? = null
        device.runUntil { main.win.glThreadController.post { egg = landscape.view.getChildByNameOrNullRecursive("egg1") as EggActor? }; device.runFor(0.05); egg != null }
        val floats = { egg!!.isVisible && egg!!.content.y <= egg!!.getHeight() * 0.55f + 0.01f }
        device.runUntil { !floats() }
        device.runUntil(20.0) { floats() }
        device.tapGl(main, egg!!.content, 0f, 0f)
        device.runUntil { landscape.context.eggHunt.foundIds.isNotEmpty() }
        assertEquals(setOf("15"), landscape.context.eggHunt.foundIds)
    }
}
