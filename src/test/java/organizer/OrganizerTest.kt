/*
 * Drives the landscape organizer through the launched main activity. The test waits for the
 * showcase to load, opens the organizer, and checks its rows for a landscape and two category
 * headings. It then clicks that landscape and waits until the window holds its info and photo.
 * Finally it destroys the activity and launches a second one to check that the pick comes back.
 * Every wait polls through device.runUntil, since rows and landscapes are not ready right after
 * the calls that ask for them.
 */
package organizer

import android.widget.ListView
import catalog.CategoryItem
import catalog.CategoryViewItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import photo.PhotoLandscapeContent
import testutil.AppTest
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer as LandscapeUrls

/**
 * The landscape organizer through the launcher activity, with the stand-in servers.
 */
class OrganizerTest : AppTest() {
    /**
     * Reads the host's landscape anew on each call, so each poll sees the one the window holds at
     * that moment, in either activity.
     */
    private fun landscape(controller: ActivityController<MainActivity>) =
        controller.get().mainFragment!!.win.glView.landscapeHost.landscape

    @Test
    fun organizerListsShowcaseAndPickedLandscapeLoadsAndStays() {
        val first = launch()
        device.runUntil { YoModel.showcaseRepo.showcaseModel.isLoaded }
        val main = first.get().mainFragment!!
        main.win.openLandscapeOrganizer()
        var organizer: LandscapeOrganizerFragment? = null
        // The fragment is looked up inside the loop because it may be absent or empty right after
        // openLandscapeOrganizer; the loop ends only once a row titled Alpine meadow exists.
        device.runUntil {
            organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
            organizer?.rows?.any { it is CategoryItem && it.title == "Alpine meadow" } == true
        }
        val rows = organizer!!.rows
        assertTrue(rows.any { it is CategoryViewItem && it.title == "Mountains" })
        assertTrue(rows.any { it is CategoryViewItem && it.title == "Seaside" })

        // A click on a showcase landscape loads it in the window.
        val list = organizer!!.requireView().findViewById<ListView>(R.id.landscape_list)!!
        // The click uses the index into rows, so the list's items must line up one to one with
        // rows.
        val position = rows.indexOfFirst { it is CategoryItem && it.title == "Alpine meadow" }
        list.performItemClick(null, position, position.toLong())
        val id = LandscapeUrls.resolvePhotoLandscapeId("101")
        // Waiting for the photo as well as the id makes the load finish, not just begin, before
        // the activity is destroyed.
        device.runUntil { landscape(first).info?.id == id && (landscape(first) as? PhotoLandscapeContent)?.photo != null }
        first.pause().stop().destroy()

        // Started again, the window shows it again.
        val second = launch()
        // The second launch asks for nothing, so the id and manifest name can only come from what
        // the first run kept.
        device.runUntil { landscape(second).info?.id == id }
        assertEquals("Alpine meadow", landscape(second).info?.manifest?.name)
    }
}
