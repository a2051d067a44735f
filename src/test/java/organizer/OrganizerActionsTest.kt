package organizer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.widget.Button
import android.widget.ListView
import app.main.MainFragment
import catalog.CategoryItem
import catalog.CategoryViewItem
import math.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import photo.PhotoLandscapeView
import rs.core.file.AppDirs
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.UiButton
import server.SkyMaskServer
import testutil.AppTest
import testutil.stagePoint
import testutil.tapGl
import testutil.touchGl
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.window.edit.EditLandscapeController
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The organizer (opened with the HUD's landscape button) makes a landscape from a photo
 * through the wizard (its Sky Edge page sets the mask's blur; taps on its Next and Finish go on), lists it under
 * "My landscapes", edits its horizon (to the finger's level) and deletes it; the shown
 * landscape keeps its sky mask; its shared .yla opens again, and deleting that shows the default.
 */
class OrganizerActionsTest : AppTest() {
    private lateinit var main: MainFragment

    private val shownId get() = runCatching { main.win.glView.landscapeHost.landscape.info?.id }.getOrNull()

    private fun organizer(): LandscapeOrganizerFragment? =
        (main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?)?.takeIf { it.isVisible }

    private fun openOrganizer(): LandscapeOrganizerFragment {
        val button = main.win.glView.landscapeHost.screen.landscapeButton
        device.tapGl(main, button)
        device.runUntil { organizer() != null }
        return organizer()!!
    }

    /** The title of the category that lists landscape [id] in the open organizer, once listed. */
    private fun categoryOf(id: String): String? {
        val rows = organizer()?.rows ?: return null
        val index = rows.indexOfFirst { it is CategoryItem && it.id == id }
        if (index == -1) return null
        return (rows.subList(0, index).lastOrNull { it is CategoryViewItem } as CategoryViewItem?)?.title
    }

    /**
     * A tap through the GL view on the editor's bottom bar button once it shows [label] over its page
     * (the topmost object at its middle), read on the GL thread.
     */
    private fun tapNext(editor: EditLandscapeController, label: String) {
        var next: UiButton? = null
        device.runUntil {
            main.win.glThreadController.post {
                val button = editor.hContainer.getChildByNameOrNullRecursive("action-button") as UiButton
                val at = button.localToGlobal(Vector2(button.width / 2, button.height / 2))
                val hit = button.stage?.hitTest(at.x, at.y)
                next = button.takeIf { it.label.text == label && generateSequence(hit) { o -> o.parent }.contains(it) }
            }
            device.runFor(0.05)
            next != null
        }
        device.tapGl(main, next!!)
    }

    /** A long press on landscape [id] in the organizer, then its action [label]. */
    private fun runAction(id: String, label: String) {
        device.runUntil { organizer()?.rows?.any { it is CategoryItem && it.id == id } == true }
        val organizer = organizer()!!
        val list = organizer.requireView().findViewById<ListView>(R.id.landscape_list)!!
        list.onItemLongClickListener.onItemLongClick(list, null, organizer.rows.indexOfFirst { it is CategoryItem && it.id == id }, 0)
        val actions = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        actions.performItemClick(null, (0 until actions.adapter.count).first { actions.adapter.getItem(it) == label }, 0)
    }

    @Test
    fun photoLandscapeIsMadeListedEditedAndDeleted() {
        SkyMaskServer(servers.http)
        val controller = launch()
        val activity = controller.get()
        main = activity.mainFragment!!
        val editor = main.win.editLandscapeController

        // The organizer's Photo: the gallery answers a photo (sky over land), the wizard makes the landscape.
        openOrganizer().requireView().findViewById<Button>(R.id.photo_button)!!.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        val image = BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 60) for (x in 0 until 80) image.setRGB(x, y, if (y < 30) 0x4080E0 else 0x308030)
        val photo = File(activity.cacheDir, "photo.jpg").also { ImageIO.write(image, "jpg", it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // On the Sky Edge page a drag across half the screen sets the mask's blur to a half.
        device.runUntil { editor.page === editor.skyEdgePage && editor.skyEdgePage.isGlRunning }
        val glass = editor.screen.glass
        val from = device.stagePoint(main, glass, glass.width * 0.1f, glass.height / 2)
        main.touchGl(MotionEvent.ACTION_DOWN, from)
        main.touchGl(MotionEvent.ACTION_MOVE, device.stagePoint(main, glass, glass.width * 0.5f, glass.height / 2))
        main.touchGl(MotionEvent.ACTION_UP, device.stagePoint(main, glass, glass.width * 0.5f, glass.height / 2))
        val edited = checkNotNull(editor.screen.getLandscape().info).manifest.defaultView
        device.runUntil { edited.maskBlurRadius == 0.5f }
        // Next (over the Sky Edge page's glass), then Finish on the Pan page.
        tapNext(editor, "Next")
        device.runUntil { editor.page === editor.panPage }
        tapNext(editor, "Finish")
        device.runUntil { !editor.isOpen() }
        val id = checkNotNull(editor.landscapeId)
        assertTrue(File(Uri.parse(id).path!!, "manifest.json").readText().contains("\"maskBlurRadius\":0.5"))
        assertEquals(Disk.getStorageDirPath(Disk.STORAGE_AUTHORED_LANDSCAPES_FILES), File(Uri.parse(id).path!!).parent)

        // It shows with its sky mask: sky (0) over land (0xFF).
        val view = { main.win.glView.landscapeHost.landscape.view as? PhotoLandscapeView }
        device.runUntil { shownId == id && view()?.mask != null }
        val mask = view()!!.mask!!
        assertEquals(0, mask.pixels!![10 * mask.width + 40].toInt())
        assertEquals(0xFF.toByte(), mask.pixels!![50 * mask.width + 40])

        // Listed under "My landscapes"; its "Edit horizon" opens the editor's horizon page, where a
        // drag of the bubble takes it along and sets the manifest's horizon level to the finger's
        // (the landscape view's y there, unscaled), saved with Finish.
        openOrganizer()
        device.runUntil { categoryOf(id) == "My landscapes" }
        val manifest = { checkNotNull(LandscapeInfoCollection.getOrNull(id)).manifest.defaultView }
        runAction(id, "Edit horizon")
        device.runUntil { editor.page === editor.horizonPage }
        val screen = editor.screen
        var bubble: Sprite? = null
        device.runUntil {
            val label = screen.children.indexOfFirst { it.name == "message-label" }
            bubble = if (label == -1) null else screen.children.getOrNull(label + 1) as Sprite?
            bubble != null
        }
        device.runFor(0.5)
        val at = device.stagePoint(main, bubble!!, 0f, bubble!!.height / 2)
        main.touchGl(MotionEvent.ACTION_DOWN, at)
        at.y = at.y / 2
        main.touchGl(MotionEvent.ACTION_MOVE, at)
        main.touchGl(MotionEvent.ACTION_UP, at)
        var level: Int? = null
        var scale = 0f
        main.win.glThreadController.post {
            val view = editor.screen.getLandscape().view
            scale = view.scale
            level = (view.globalToLocal(Vector2(0f, at.y)).y.toInt() / scale).toInt()
        }
        device.runUntil { level != null && manifest().horizonLevel == level }
        // The bubble stands at the finger (to the view's whole pixel).
        assertEquals(at.y, device.stagePoint(main, bubble!!, 0f, 0f).y, scale)
        tapNext(editor, "Finish")
        device.runUntil { !editor.isOpen() }
        assertTrue(File(Uri.parse(id).path!!, "manifest.json").readText().contains("\"horizonLevel\":$level"))

        // The editor closes back to the organizer. There the landscape's Duplicate makes a copy among
        // the user's landscapes and closes the organizer.
        runAction(id, "Duplicate")
        val mine = File(Uri.parse(id).path!!).parentFile
        device.runUntil { organizer() == null && mine.listFiles()!!.any { it.name != File(id).name && File(it, "photo.jpg").isFile } }

        // Share, "Landscape file" sends a .yla of the landscape, which opens again (ACTION_VIEW) and is
        // kept among the imported ("Recent") landscapes.
        shadowOf(activity).clearNextStartedActivities()
        main.share()
        val options = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(options).clickOnItem(shadowOf(options).items.indexOfFirst { it.toString() == "Landscape file" })
        var chooser: Intent? = null
        device.runUntil { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
        @Suppress("DEPRECATION")
        val yla = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(yla.path!!.endsWith(".yla"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, yla).setClass(activity, MainActivity::class.java))
        // The app asks for a folder to keep landscapes in; the user picks one.
        var storageRequest: Intent? = null
        device.runUntil { shadowOf(activity).nextStartedActivityForResult?.intent?.also { storageRequest = it } != null }
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ALandscapes")
        val treeAnswer = Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadowOf(activity).receiveResult(storageRequest!!, Activity.RESULT_OK, treeAnswer)
        device.runUntil { shownId == yla.toString() }
        assertEquals(manifest().horizonLevel, LandscapeInfoCollection.getOrNull(yla.toString())?.manifest?.defaultView?.horizonLevel)

        // Deleting the imported landscape shows the default one.
        val landscapeManager = YoModel.landscapeManager
        openOrganizer()
        val imported = "file://" + AppDirs.getRootPath() + "/recent_landscapes/" + File(id).name
        runAction(imported, "Delete")
        device.runUntil { shownId == landscapeManager.defaultLandscapeId }

        // Picked again, the user's landscape shows; deleting it shows the default one.
        openOrganizer()
        device.runUntil { organizer()?.rows?.any { it is CategoryItem && it.id == id } == true }
        organizer()!!.requireView().findViewById<ListView>(R.id.landscape_list)!!.performItemClick(null, organizer()!!.rows.indexOfFirst { it is CategoryItem && it.id == id }, 0)
        device.runUntil { shownId == id }
        openOrganizer()
        runAction(id, "Delete")
        device.runUntil { shownId == landscapeManager.defaultLandscapeId }
        assertEquals(landscapeManager.defaultLandscapeId, landscapeManager.findLandscapeIdForLocationId(checkNotNull(YoModel.locationManager.selectedId)))
        assertFalse(File(Uri.parse(id).path!!).exists())
    }
}
