package app.rallelix

import android.content.Intent
import app.main.MainFragment
import credentials.ForecaCredentials
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import yo.activity.MainActivity
import yo.radar.RadarActivity

/**
 * The radar, opened from the main screen, fetches its tiles for the location from the
 * radar stand-in with the login of the settings; a refused login gets none.
 */
class RadarTilesTest : AppTest() {
    private fun openRadar(main: MainActivity, fragment: MainFragment): RadarActivity {
        fragment.openRadarActivity()
        val intent: Intent = shadowOf(main).nextStartedActivity
        assertEquals(RadarActivity::class.java.name, intent.component?.className)
        val radar = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        device.runUntil { radar.isDone }
        return radar
    }

    /** One start: the app's model (and the radar's token) is process-wide, so the cases run in order. */
    @Test
    fun radarTilesAreFetchedWithTheLoginOfTheSettingsAndNoneWhenItIsRefused() {
        val main = launch().get()
        val fragment: MainFragment = main.mainFragment!!
        ForecaCredentials.set("village", "wrong")
        val refused = openRadar(main, fragment)
        assertEquals(3, refused.tiles.size)
        assertTrue(refused.tiles.values.all { it == null })
        assertTrue(servers.radar.tiles.isEmpty())

        ForecaCredentials.set("village", "radar-pass")
        val radar = openRadar(main, fragment)
        assertEquals(3, radar.tiles.size)
        // PNG tiles, computed by the server for the three tiles asked.
        for (bytes in radar.tiles.values) assertEquals(0x89.toByte(), bytes!![0])
        assertEquals(radar.tiles.keys.toList(), servers.radar.tiles.map { it.substringBeforeLast('/') })
    }
}
