package app.main

import android.app.AlertDialog
import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.ui.UiButton
import server.IpLocationServer
import server.LocationServer
import server.WeatherServer
import testutil.Device
import yo.activity.MainActivity
import yo.core.options.AppPrefs
import yo.host.YoWindowApplication
import yo.host.ui.options.SettingsActivity
import yo.lib.mp.model.StoreUtil
import java.io.File
import java.net.InetSocketAddress

/**
 * Issue #18: the HUD's more button opens the overflow menu, its settings row opens the settings
 * screen, and the settings screen's result codes run what MainFragment.handleSettingsResult says.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class OverflowMenuTest {
    private lateinit var http: HttpServer
    private lateinit var device: Device

    @Before
    fun setUp() {
        http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        val places = File("stubs/server/places.csv")
        LocationServer(places, http)
        IpLocationServer(places, http)
        WeatherServer(File("stubs/server/weather.csv"), http)
        http.start()
        AppPrefs.setUserRootDomain("localhost:" + http.address.port)
        device = Device(RuntimeEnvironment.getApplication(), 48.85, 2.35)
    }

    @After
    fun tearDown() {
        http.stop(0)
    }

    /** The settings screen as the main screen started it; a tap on its row [label] answers [code] back. */
    private fun answerSettings(main: MainActivity, label: String, code: Int) {
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component?.className)
        assertEquals(19, started.requestCode)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
        val list = settings.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        list.performItemClick(null, row, row.toLong())
        assertEquals(code, shadowOf(settings).resultCode)
        assertTrue(settings.isFinishing)
        shadowOf(main).receiveResult(started.intent, code, null)
        device.runFor(0.2)
    }

    @Test
    fun moreButtonOpensMenuAndSettingsResultsRunTheirActions() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        device.runUntil { controller.get().mainFragment?.isAppReady() == true }
        val main = controller.get()
        val fragment = main.mainFragment!!

        // The HUD's more button opens the overflow menu, and its settings row opens the settings screen.
        val screen = fragment.win.glView.landscapeHost.screen
        val more = screen.actionsContainer.getChildren().first { it.javaClass == UiButton::class.java } as UiButton
        more.onClick.dispatch(more)
        device.runUntil { fragment.overflowMenuController.isOpen() }
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val rows = menu.listView
        val settingsRow = (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as app.menu.OverflowMenuItem).id == "settings" }
        rows.performItemClick(rows.adapter.getView(settingsRow, null, rows), settingsRow, settingsRow.toLong())
        assertTrue(!fragment.overflowMenuController.isOpen())

        // 10: the rating page opens by intent.
        answerSettings(main, "Rate", 10)
        val rate = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(StoreUtil.getProductRatePageUrl(), rate.dataString)

        // 11: the weather report dialog opens.
        fragment.openOptionsActivity()
        answerSettings(main, "Report weather", 11)
        device.runUntil { fragment.parentFragmentManager.findFragmentByTag("send_weather_dialog") != null }
    }
}
