package organizer

import android.widget.ListView
import catalog.CategoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import rs.core.file.AppDirs
import testutil.AppTest
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * Issue #13: deleting one of the user's own landscapes in the organizer.
 */
class DeleteLandscapeTest : AppTest() {
    private fun organizerItem(controller: ActivityController<MainActivity>, title: String): Pair<LandscapeOrganizerFragment, Int>? {
        val main = controller.get().mainFragment!!
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
        if (organizer == null || !organizer.isVisible) return null
        val position = organizer.rows.indexOfFirst { it is CategoryItem && it.title == title && it.deletable }
        return if (position == -1) null else organizer to position
    }

    @Test
    fun deletingOwnLandscapeRemovesItsFilesAndTheLocationFallsBack() {
        val controller = launch()
        // One landscape of the user's own, in the folder the app keeps them in.
        val folder = File(AppDirs.getRootPath(), "landscapes/pmine").apply { mkdirs() }
        File(folder, "manifest.json").writeText("{\"name\":\"My meadow\",\"type\":\"picture\"}")
        File("stubs/server/landscape.jpg").copyTo(File(folder, "photo.jpg"))
        val id = "file://" + folder.path
        val main = controller.get().mainFragment!!
        // The window's landscape id; null while the GL thread swaps the landscape.
        val landscapeId = { runCatching { main.win.glView.landscapeHost.landscape.info?.id }.getOrNull() }

        // Picked in "My landscapes", it shows in the window.
        main.win.openLandscapeOrganizer()
        var found: Pair<LandscapeOrganizerFragment, Int>? = null
        device.runUntil { organizerItem(controller, "My meadow").also { found = it } != null }
        found!!.first.requireView().findViewById<ListView>(R.id.landscape_list)!!.performItemClick(null, found!!.second, 0)
        device.runUntil { landscapeId() == id }

        // A long press deletes it: its files go and the location shows the default landscape.
        main.win.openLandscapeOrganizer()
        device.runUntil { organizerItem(controller, "My meadow").also { found = it } != null }
        val list = found!!.first.requireView().findViewById<ListView>(R.id.landscape_list)!!
        list.onItemLongClickListener.onItemLongClick(list, null, found!!.second, 0)
        val landscapeManager = YoModel.landscapeManager
        device.runUntil { !folder.exists() && landscapeId() == landscapeManager.defaultLandscapeId }
        assertEquals(landscapeManager.defaultLandscapeId, landscapeManager.findLandscapeIdForLocationId(checkNotNull(YoModel.locationManager.selectedId)))
        assertFalse(folder.exists())
    }
}
