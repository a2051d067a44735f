/*
 * Runs the main activity against local HTTP servers fed from a temporary showcase CSV, which the
 * test rewrites while the app runs so that a landscape disappears and then comes back. The
 * landscape is clicked in the organizer after its row has been removed, so its load ends with an
 * error. The test finds the landscape panel by name in the GL display tree, restores the row, and
 * dispatches the panel's Retry on the GL thread. It passes once the photo is loaded and the panel
 * is hidden.
 */
package organizer

import android.content.Intent
import android.widget.ListView
import catalog.CategoryItem
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import landscape.ui.LandscapePanel
import photo.PhotoLandscapeContent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.UiButton
import testutil.Device
import testutil.startStandInServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel
import java.io.File
import yo.lib.mp.model.landscape.LandscapeServer as LandscapeUrls

/**
 * The landscape panel on the HUD shows a failed load's error, and its Retry loads the
 * landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LandscapePanelTest {
    private lateinit var http: HttpServer
    private lateinit var device: Device
    /**
     * A new temporary file is made for each test instance, and tearDown deletes it.
     */
    private val showcase = File.createTempFile("landscapes", ".csv")
    /**
     * The organizer rows are matched on the title "Pine forest", and resolvePhotoLandscapeId is
     * given 301; both values come from this row.
     */
    private val forest = "Forest,301,Pine forest,1"

    @Before
    fun setUp() {
        // The showcase starts as the stub file plus the forest row, so the app's first showcase
        // load lists Pine forest.
        showcase.writeText(File("stubs/server/landscapes.csv").readText() + forest + "\n")
        http = startStandInServers(showcase)
        device = Device(RuntimeEnvironment.getApplication(), 48.85, 2.35)
    }

    @After
    fun tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        http.stop(0)
        showcase.delete()
    }

    /**
     * Depth-first search that checks the node before its children, in child order, and returns the
     * first match or null. It walks a copy of the children list.
     */
    private fun find(o: DisplayObject, name: String): DisplayObject? {
        if (o.name == name) return o
        if (o is Container) for (child in o.children.toList()) find(child, name)?.let { return it }
        return null
    }

    @Test
    fun failedLandscapeShowsErrorAndRetryLoadsIt() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // Both waits must pass before the organizer opens, or it could list no showcase rows.
        device.runUntil { controller.get().mainFragment?.isAppReady() == true }
        device.runUntil { YoModel.showcaseRepo.showcaseModel.isLoaded }
        val main = controller.get().mainFragment!!
        val win = main.win
        val screen = win.glView.landscapeHost.screen

        // The landscape is gone from the server when it is picked: its load fails.
        main.win.openLandscapeOrganizer()
        var organizer: LandscapeOrganizerFragment? = null
        device.runUntil {
            organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
            organizer?.rows?.any { it is CategoryItem && it.title == "Pine forest" } == true
        }
        // The row is removed after the organizer has listed it but before the click, so the list
        // still offers a landscape the server no longer has.
        showcase.writeText(showcase.readText().replace(forest + "\n", ""))
        val position = organizer!!.rows.indexOfFirst { it is CategoryItem && it.title == "Pine forest" }
        organizer!!.requireView().findViewById<ListView>(R.id.landscape_list)!!.performItemClick(null, position, 0)
        val id = LandscapeUrls.resolvePhotoLandscapeId("301")
        val landscape = { win.glView.landscapeHost.landscape }
        // The id and the error are both required, so an error left by an earlier landscape does
        // not count.
        device.runUntil { landscape().info?.id == id && landscape().task.error != null }
        val panel = find(screen, "landscapePanel") as LandscapePanel
        // The panel's buttons: its status text, then Retry.
        val retry = panel.contentContainer!!.children.filterIsInstance<UiButton>().last()
        device.runUntil { panel.isVisible && retry.isVisible }

        // Back on the server, Retry loads it and the panel goes.
        showcase.writeText(showcase.readText() + forest + "\n")
        // The click is posted to the GL thread, as a real tap would be handled there.
        win.glThreadController.post { retry.onClick.dispatch(retry) }
        device.runUntil { (landscape() as? PhotoLandscapeContent)?.photo != null && !panel.isVisible }
    }
}
