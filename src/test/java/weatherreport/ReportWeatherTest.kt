package weatherreport

import android.app.AlertDialog
import app.main.MainFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppTest
import java.time.Instant

/**
 * The weather the user reports from the main screen reaches the weather server, observed
 * now (its time one UTC instant).
 */
class ReportWeatherTest : AppTest() {
    @Test
    fun reportedWeatherReachesTheServer() {
        val main = launch().get()
        val fragment: MainFragment = main.mainFragment!!

        fragment.openReportWeatherDialog()
        device.runUntil { fragment.parentFragmentManager.findFragmentByTag("send_weather_dialog") != null }
        val dialog = fragment.parentFragmentManager.findFragmentByTag("send_weather_dialog") as ReportWeatherDialog
        device.runUntil { dialog.dialog?.isShowing == true }
        val list = (dialog.dialog as AlertDialog).listView
        // Falls back to the list itself when row 1 has no child view laid out.
        list.performItemClick(list.getChildAt(1) ?: list, 1, list.adapter.getItemId(1))
        assertTrue(dialog.isSent)

        // The report reaches the server asynchronously, so the test waits up to 30 seconds for it.
        device.runUntil(30.0) { servers.weather.reports.isNotEmpty() }
        val report = servers.weather.reports[0]
        assertTrue(report, report.contains("\"precipitation\":\"rain\"") && report.contains("\"lat\""))
        // The observation time is one UTC instant.
        val observed = Regex("\"utc_observed\":\"([^\"]*)\"").find(report)!!.groupValues[1]
        // Instant.parse accepts only an ISO-8601 instant with a zone designator, so a local time
        // without one fails here.
        assertTrue(report, Math.abs(Instant.parse(observed).toEpochMilli() - System.currentTimeMillis()) < 60_000)
    }
}
