package organizer

import android.content.Intent
import android.widget.Button
import android.widget.ListView
import app.main.MainFragment
import catalog.CategoryItem
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.AppTest
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer as LandscapeUrls

/**
 * The organizer's full list ("More"): a pick there closes the organizer; opened again (the same
 * organizer, as after a "new landscapes" notification tapped while it was open), it still shows
 * that list, and a pick there is handed back once.
 */
class OrganizerCategoriesTest : AppTest() {
    private fun organizer(main: MainFragment): LandscapeOrganizerFragment? =
        (main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?)?.takeIf { it.isVisible }

    /** Clicks landscape [id] in the open organizer's full list. */
    private fun pickInFullList(main: MainFragment, id: String) {
        device.runUntil { organizer(main) != null }
        val list = organizer(main)!!.requireView().findViewById<ListView>(R.id.category_list)!!
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == id }, 0)
    }

    @Test
    fun pickInFullListOfReopenedOrganizerIsHandedBackOnce() {
        val controller = launch()
        val main = controller.get().mainFragment!!
        device.runUntil { YoModel.showcaseRepo.showcaseModel.isLoaded }
        val meadow = LandscapeUrls.resolvePhotoLandscapeId("101")
        main.win.openLandscapeOrganizer()
        device.runUntil { organizer(main)?.rows?.any { it is CategoryItem && it.id == meadow } == true }
        // The notification, tapped while the organizer is open, keeps it (with the notification's arguments).
        controller.newIntent(Intent("yo.activity.ACTION_NEW_LANDSCAPES").setClass(controller.get(), MainActivity::class.java))
        device.runFor(0.5)
        organizer(main)!!.requireView().findViewById<Button>(R.id.more_button)!!.performClick()
        pickInFullList(main, meadow)
        device.runUntil { organizer(main) == null }

        var results = 0
        main.win.openLandscapeOrganizer { results++ }
        pickInFullList(main, LandscapeUrls.resolvePhotoLandscapeId("102"))
        assertEquals(1, results)
    }
}
