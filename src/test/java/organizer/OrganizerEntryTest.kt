package organizer

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.ListView
import app.main.MainFragment
import app.menu.OverflowMenuItem
import catalog.CategoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.ui.UiButton
import testutil.AppTest
import testutil.tapGl
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer as LandscapeUrls

/**
 * The organizer opened from the HUD's landscape button and from the menu's
 * "Landscapes" row shows the landscape picked there; back closes it and the main screen stays.
 * Its landscapes near the place show by name; a landscape link opens the organizer at
 * that landscape (an https one too; a pick there shows), a comments link lists its comments; its Camera starts the camera, and a cancel
 * there brings the organizer back.
 */
class OrganizerEntryTest : AppTest() {
    private fun organizer(main: MainFragment): LandscapeOrganizerFragment? =
        (main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?)?.takeIf { it.isVisible }

    /** Clicks the landscape [title] in the open organizer. */
    fun pick(main: MainFragment, title: String) {
        device.runUntil { organizer(main)?.rows?.any { it is CategoryItem && it.title == title } == true }
        val organizer = organizer(main)!!
        val position = organizer.rows.indexOfFirst { it is CategoryItem && it.title == title }
        organizer.requireView().findViewById<ListView>(R.id.landscape_list)!!.performItemClick(null, position, 0)
    }

    @Test
    fun hudButtonAndMenuRowOpenTheOrganizerWhosePickShowsAndBackClosesIt() {
        val controller = launch()
        device.runUntil { YoModel.showcaseRepo.showcaseModel.isLoaded }
        val main = controller.get().mainFragment!!
        val hud = main.win.glView.landscapeHost.screen
        val landscapeId = { runCatching { main.win.glView.landscapeHost.landscape.info?.id }.getOrNull() }

        // The HUD's landscape button opens the organizer; the landscape picked there shows.
        device.tapGl(main, hud.landscapeButton)
        // Its landscape near Paris (the location server's) shows by name, as in the showcase.
        val meadow = LandscapeUrls.resolvePhotoLandscapeId("101")
        device.runUntil { organizer(main)?.rows?.count { it is CategoryItem && it.id == meadow } == 2 }
        assertTrue(organizer(main)!!.rows.filter { it is CategoryItem && it.id == meadow }.all { (it as CategoryItem).title == "Alpine meadow" })
        pick(main, "Alpine meadow")
        device.runUntil { landscapeId() == meadow }

        // The menu's "Landscapes" row does the same (the menu opened as OverflowMenuTest opens it).
        val more = hud.actionsContainer.getChildren().first { it.javaClass == UiButton::class.java } as UiButton
        more.onClick.dispatch(more)
        device.runUntil { main.overflowMenuController.isOpen() }
        val rows = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        rows.performItemClick(null, (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as OverflowMenuItem).id == "landscapes" }, 0)
        pick(main, "Harbour at dawn")
        val harbour = LandscapeUrls.resolvePhotoLandscapeId("201")
        device.runUntil { landscapeId() == harbour }

        // Back closes the organizer; the main screen stays on its landscape.
        device.tapGl(main, hud.landscapeButton)
        device.runUntil { organizer(main) != null }
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        device.runUntil { organizer(main) == null }
        device.runFor(1.0)
        assertFalse(controller.get().isFinishing)
        assertEquals(harbour, landscapeId())

        // A landscape link (https, as a share sends it) opens the organizer at that landscape (its card:
        // the showcase's row); a pick there opens it in the window.
        val glacier = LandscapeUrls.resolvePhotoLandscapeId("102")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(glacier.replace("http:", "https:"))).setClass(controller.get(), MainActivity::class.java))
        device.runUntil { organizer(main)?.rows?.any { it is CategoryItem && it.id == glacier && it.selected } == true }
        assertEquals(listOf("Glacier lake"), organizer(main)!!.rows.filter { it is CategoryItem && it.selected }.map { (it as CategoryItem).title })
        pick(main, "Glacier lake")
        device.runUntil { landscapeId() == glacier }

        // A comments link lists that landscape's comments from the comments server, newest first,
        // the linked one checked.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$meadow#commento-c1b")).setClass(controller.get(), MainActivity::class.java))
        val comments = { organizer(main)?.requireView()?.findViewById<ListView>(R.id.comments_list)?.takeIf { it.isShown && it.adapter != null } }
        device.runUntil { comments() != null }
        val list = comments()!!
        assertEquals(listOf("Anna: In the Alps", "Ben: Where is this?", "Anna: Lovely meadow"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        assertEquals(1, list.checkedItemPosition)
        assertEquals(listOf("Alpine meadow"), organizer(main)!!.rows.filter { it is CategoryItem && it.selected }.map { (it as CategoryItem).title }.distinct())

        // The organizer's Camera closes it and starts the camera; a cancel there brings it back.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        val packages = shadowOf(controller.get().packageManager)
        packages.addActivityIfNotPresent(camera)
        packages.addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        organizer(main)!!.requireView().findViewById<Button>(R.id.camera_button)!!.performClick()
        device.runUntil { organizer(main) == null }
        // (the first launch's help page was started before it)
        val shot = generateSequence { shadowOf(controller.get()).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        shadowOf(controller.get()).receiveResult(shot.intent, Activity.RESULT_CANCELED, null)
        device.runUntil { organizer(main) != null }
    }
}
