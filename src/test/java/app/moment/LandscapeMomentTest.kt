package app.moment

import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.AppStart
import yo.app.R
import yo.lib.mp.model.YoModel
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * The village's light, time and season follow its place's moment (the app's clock set),
 * and the home follows the device's moves (keeping a season). One app start at Paris for all.
 */
class LandscapeMomentTest : AppStart(firstStart = false) {

    /** The app's clock (Host sets it from the time options as it loads) at [hour] UTC on a December day of last year. */
    private fun setClock(hour: Int) {
        val time = ZonedDateTime.now(ZoneOffset.UTC).minusYears(1).withMonth(12).withDayOfMonth(15).withHour(hour)
        t5.Clock.setTimeOffset(time.toInstant().toEpochMilli() - System.currentTimeMillis())
    }

    @Test
    fun theVillageFollowsItsPlacesMomentAndTheHomeFollowsTheDevice() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val context = { win.glView.landscapeHost.landscape.context }
        // What the window shows, read on the GL thread (where its location lives): the last read.
        var read: Any? = null
        val onGl = { block: () -> Any? -> win.glThreadController.post { read = block() }; read }
        val shownId = { onGl { context().location.sentInfo?.id } }
        device.runUntil { shownId() == PARIS }

        // Paris at 02:00 (its zone is UTC+2): the village is dark; in December it is winter by
        // the default season map (the forecast covers no day of last year).
        setClock(0)
        device.runUntil { onGl { context().isDark() && context().season.value == "winter" } == true }
        // At noon it is not.
        setClock(12)
        device.runUntil { !context().isDark() }
        t5.Clock.setTimeOffset(0)

        // The device carried to Prague, the home follows it there, and the main screen shows it
        // (the device's monitoring takes a fix a minute).
        device.moveTo(50.09, 14.42)
        device.runUntil(150.0) { YoModel.locationManager.resolveId("#home") == PRAGUE }
        device.runUntil { shownId() == PRAGUE }
        // The village there still shows a season (the place's id is none).
        device.runUntil { onGl { context().season.value } in SEASONS }

        // Tokyo picked in the search: the village's time is Tokyo's (UTC+9).
        openSearch()
        activity.findViewById<EditText>(R.id.query).setText("Tok")
        val suggestions = activity.findViewById<ListView>(R.id.suggestions)
        device.runUntil { suggestions.adapter?.count == 1 }
        suggestions.performItemClick(null, 0, 0)
        device.runUntil { shownId() == TOKYO }
        device.runUntil { context().moment.getTimeZone() == 9f }
        val local = java.time.Instant.ofEpochMilli(context().moment.getLocalTime()).atZone(ZoneOffset.UTC)
        assertEquals(ZonedDateTime.now(ZoneOffset.ofHours(9)).hour, local.hour)
    }

    companion object {
        private const val PARIS = "gn:2988507"
        private const val PRAGUE = "gn:3067696"
        private const val TOKYO = "gn:1850147"
        private val SEASONS = setOf<Any?>("winter", "spring", "summer", "autumn", "naked")
    }
}
