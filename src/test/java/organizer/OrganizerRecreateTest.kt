package organizer

import android.widget.ListView
import catalog.CategoryItem
import org.junit.Test
import testutil.AppTest
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel

/**
 * The organizer, open while the screen is recreated (a configuration change), shows again, and a
 * pick there closes it with the window still running.
 */
class OrganizerRecreateTest : AppTest() {
    @Test
    fun aPickInTheOrganizerShownAgainAfterRecreationClosesIt() {
        val controller = launch()
        device.runUntil { YoModel.showcaseRepo.showcaseModel.isLoaded }
        controller.get().mainFragment!!.win.openLandscapeOrganizer()
        val organizer = {
            controller.get().mainFragment?.childFragmentManager?.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
        }
        device.runUntil { organizer()?.rows?.any { it is CategoryItem && it.title == "Alpine meadow" } == true }
        controller.recreate()
        device.runUntil { controller.get().mainFragment?.isAppReady() == true && organizer()?.isVisible == true }
        val rows = organizer()!!.rows
        val position = rows.indexOfFirst { it is CategoryItem && it.title == "Alpine meadow" }
        organizer()!!.requireView().findViewById<ListView>(R.id.landscape_list)!!.performItemClick(null, position, position.toLong())
        device.runUntil { organizer()?.isVisible == false }
        val win = controller.get().mainFragment!!.win
        var ran = false
        win.glThreadController.post { ran = true }
        // A window whose GL thread has stopped runs nothing more.
        device.runUntil { ran }
    }
}
