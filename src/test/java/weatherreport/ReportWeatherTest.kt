package weatherreport

import android.app.AlertDialog
import app.main.MainFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.Device
import testutil.StandInServers
import yo.activity.MainActivity
import yo.host.YoWindowApplication

/**
 * Issue #15: the weather the user reports from the main screen reaches the weather server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class ReportWeatherTest {
    private lateinit var servers: StandInServers
    private lateinit var device: Device

    @Before
    fun setUp() {
        servers = StandInServers()
        device = Device(RuntimeEnvironment.getApplication(), 48.85, 2.35)
    }

    @After
    fun tearDown() {
        servers.http.stop(0)
    }

    @Test
    fun reportedWeatherReachesTheServer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        device.runUntil { main.mainFragment?.isAppReady() == true }
        val fragment: MainFragment = main.mainFragment!!

        fragment.openReportWeatherDialog()
        device.runUntil { fragment.parentFragmentManager.findFragmentByTag("send_weather_dialog") != null }
        val dialog = fragment.parentFragmentManager.findFragmentByTag("send_weather_dialog") as ReportWeatherDialog
        device.runUntil { dialog.dialog?.isShowing == true }
        val list = (dialog.dialog as AlertDialog).listView
        list.performItemClick(list.getChildAt(1) ?: list, 1, list.adapter.getItemId(1))
        assertTrue(dialog.isSent)

        device.runUntil(30.0) { servers.weather.reports.isNotEmpty() }
        val report = servers.weather.reports[0]
        assertTrue(report, report.contains("\"precipitation\":\"rain\"") && report.contains("\"lat\""))
    }
}
