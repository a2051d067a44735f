package organizer

import android.content.Intent
import android.widget.ListView
import catalog.CategoryItem
import catalog.CategoryViewItem
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import photo.PhotoLandscapeContent
import testutil.Device
import testutil.startStandInServers
import yo.activity.MainActivity
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer as LandscapeUrls

/**
 * Issue #13: the landscape organizer through the launcher activity, with the stand-in servers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OrganizerTest {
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

    private fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java))
        controller.setup()
        device.runUntil { controller.get().mainFragment?.isAppReady() == true }
        return controller
    }

    private fun landscape(controller: ActivityController<MainActivity>) =
        controller.get().mainFragment!!.win.glView.landscapeHost.landscape

    @Test
    fun organizerListsShowcaseAndPickedLandscapeLoadsAndStays() {
        val first = launch()
        device.runUntil { YoModel.showcaseRepo.showcaseModel.isLoaded }
        val main = first.get().mainFragment!!
        main.win.openLandscapeOrganizer()
        var organizer: LandscapeOrganizerFragment? = null
        device.runUntil {
            organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
            organizer?.rows?.any { it is CategoryItem && it.title == "Alpine meadow" } == true
        }
        val rows = organizer!!.rows
        assertTrue(rows.any { it is CategoryViewItem && it.title == "Mountains" })
        assertTrue(rows.any { it is CategoryViewItem && it.title == "Seaside" })

        // A click on a showcase landscape loads it in the window.
        val list = organizer!!.requireView().findViewById<ListView>(R.id.landscape_list)!!
        val position = rows.indexOfFirst { it is CategoryItem && it.title == "Alpine meadow" }
        list.performItemClick(null, position, position.toLong())
        val id = LandscapeUrls.resolvePhotoLandscapeId("101")
        device.runUntil { landscape(first).info?.id == id && (landscape(first) as? PhotoLandscapeContent)?.photo != null }
        first.pause().stop().destroy()

        // Started again, the window shows it again.
        val second = launch()
        device.runUntil { landscape(second).info?.id == id }
        assertEquals("Alpine meadow", landscape(second).info?.manifest?.name)
    }
}
