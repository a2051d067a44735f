package app.main

import android.content.Intent
import android.view.View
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
import server.IpLocationServer
import server.LocationServer
import server.WeatherServer
import testutil.runMainUntil
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.File
import java.net.InetSocketAddress

/**
 * Issue #5: the main screen through the launcher activity, as the app joins it.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var http: HttpServer

    /** The app's servers are the stand-ins in stubs/server, on one local port. */
    @Before
    fun setUp() {
        http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        val places = File("stubs/server/places.csv")
        LocationServer(places, http)
        IpLocationServer(places, http)
        WeatherServer(File("stubs/server/weather.csv"), http)
        http.start()
        AppPrefs.setUserRootDomain("localhost:" + http.address.port)
    }

    @After
    fun tearDown() {
        http.stop(0)
    }

    private fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java))
        controller.setup()
        runMainUntil { controller.get().currentFragment?.isAppReady() == true }
        return controller
    }

    private fun fragment(controller: ActivityController<MainActivity>): MainFragment = controller.get().currentFragment!!

    private fun locationId(fragment: MainFragment): String? = fragment.win.getSceneState().location.getSelectedId()

    private fun landscapeId(fragment: MainFragment): String? = fragment.win.glView.landscapeHost.landscape.info?.id

    @Test
    fun mainScreenShowsTheVillageAtHome() {
        val controller = launch()
        val fragment = fragment(controller)
        val locationManager = YoModel.locationManager
        assertEquals(locationManager.resolveId("#home"), locationManager.resolveId(locationId(fragment)))
        assertTrue(landscapeId(fragment) in setOf(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, NativeLandscapeIds.ID_LANDSCAPE_CLASSIC))
        // The first frame hides the splash.
        val splash = controller.get().findViewById<View>(R.id.splash_view)!!
        runMainUntil { splash.visibility == View.GONE }
    }

    @Test
    fun secondStartOpensTheSameLocationAndLandscape() {
        val first = launch()
        val locationId = locationId(fragment(first))
        val landscapeId = landscapeId(fragment(first))
        first.pause().stop().destroy()

        val second = launch()
        assertEquals(locationId, locationId(fragment(second)))
        assertEquals(landscapeId, landscapeId(fragment(second)))
    }

    @Test
    fun intentWithLocationIdOpensThatLocation() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java).putExtra("locationId", TOKYO)
        val controller = launch(intent)
        runMainUntil { locationId(fragment(controller)) == TOKYO }
    }

    @Test
    fun backLeavesTheApp() {
        val controller = launch()
        @Suppress("DEPRECATION")
        controller.get().onBackPressed()
        runMainUntil { controller.get().isFinishing }
    }

    companion object {
        private const val TOKYO = "gn:1850147"
    }
}
