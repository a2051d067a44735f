/*
 * Checks recovery from a truncated landscape download. Before each test a fixture starts the HTTP
 * servers and a Device at latitude 48.85, longitude 2.35, and after it the servers stop. The test
 * opens the organizer, then registers a handler that serves the landscape's archive cut short and
 * clicks the landscape. It waits for the load task's error and for the landscape panel's Retry
 * button. Removing the handler and dispatching Retry must then bring the photo and hide the panel;
 * find locates that panel by name in the display tree.
 */
package photo

import android.content.Intent
import android.widget.ListView
import catalog.CategoryItem
import com.sun.net.httpserver.HttpServer
import landscape.ui.LandscapePanel
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import yo.lib.mp.model.landscape.LandscapeServer as LandscapeUrls

/**
 * A showcase landscape's download drops after its manifest, before its photo: the load fails, and
 * the landscape panel's Retry downloads it again and shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class PhotoDownloadDropTest {
    /**
     * Started in setUp and stopped in tearDown; the test adds and then removes a context on it.
     */
    private lateinit var http: HttpServer
    private lateinit var device: Device

    @Before
    fun setUp() {
        http = startStandInServers()
        device = Device(RuntimeEnvironment.getApplication(), 48.85, 2.35)
    }

    @After
    fun tearDown() {
        http.stop(0)
    }

    /**
     * Depth-first search returning the first object with that name, or null; children are copied
     * with toList so the walk iterates over a snapshot.
     */
    private fun find(o: DisplayObject, name: String): DisplayObject? {
        if (o.name == name) return o
        if (o is Container) for (child in o.children.toList()) find(child, name)?.let { return it }
        return null
    }

    /** The stand-in's .yla of "Alpine meadow" (its manifest, then its photo), cut after the manifest. */
    private fun dropAfterManifest() {
        val bytes = ByteArrayOutputStream()
        var cut = 0
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write("{\"name\":\"Alpine meadow\",\"type\":\"picture\",\"version\":1}".toByteArray())
            zip.closeEntry()
            // cut is the output size once the manifest entry is closed, so the served prefix holds
            // the whole manifest and none of the photo entry.
            cut = bytes.size()
            zip.putNextEntry(ZipEntry("photo.jpg"))
            zip.write(File("stubs/server/landscape.jpg").readBytes())
        }
        val yla = bytes.toByteArray()
        // Registered after the organizer has its rows and before the click, so the listing loads
        // normally and only this landscape's download is cut.
        http.createContext("/l/101/") { exchange ->
            runCatching {
                // The header announces the full archive length while only cut bytes are written,
                // so the client sees the body end early; runCatching keeps any failure on this
                // exchange inside the handler.
                exchange.sendResponseHeaders(200, yla.size.toLong())
                exchange.responseBody.write(yla, 0, cut)
                exchange.close()
            }
        }
    }

    @Test
    fun aDownloadDroppedAfterTheManifestIsDownloadedAgainOnRetry() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        device.runUntil { controller.get().mainFragment?.isAppReady() == true }
        device.runUntil { YoModel.showcaseRepo.showcaseModel.isLoaded }
        val main = controller.get().mainFragment!!
        val win = main.win
        val screen = win.glView.landscapeHost.screen

        main.win.openLandscapeOrganizer()
        var organizer: LandscapeOrganizerFragment? = null
        device.runUntil {
            organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
            organizer?.rows?.any { it is CategoryItem && it.title == "Alpine meadow" } == true
        }
        dropAfterManifest()
        val position = organizer!!.rows.indexOfFirst { it is CategoryItem && it.title == "Alpine meadow" }
        organizer!!.requireView().findViewById<ListView>(R.id.landscape_list)!!.performItemClick(null, position, 0)
        val id = LandscapeUrls.resolvePhotoLandscapeId("101")
        val landscape = { win.glView.landscapeHost.landscape }
        // Waiting on both the id and task.error ties the failure to the load of this landscape.
        device.runUntil { landscape().info?.id == id && landscape().task.error != null }
        val panel = find(screen, "landscapePanel") as LandscapePanel
        // Retry is taken as the last UiButton in the panel's content container.
        val retry = panel.contentContainer!!.children.filterIsInstance<UiButton>().last()
        device.runUntil { panel.isVisible && retry.isVisible }

        // The network back, Retry downloads it again: the photo shows and the panel goes.
        http.removeContext("/l/101/")
        // Removing the context first lets the next request for this path reach the normal handler;
        // the click is posted through glThreadController so it runs on the GL thread.
        win.glThreadController.post { retry.onClick.dispatch(retry) }
        // A photo present with the panel hidden confirms Retry fetched the whole archive again.
        device.runUntil { (landscape() as? PhotoLandscapeContent)?.photo != null && !panel.isVisible }
    }
}
