package app.main

import android.widget.EditText
import android.widget.ListView
import app.scene.HomeLandscape
import firebase.FirebaseRemoteConfigService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.ui.UiButton
import testutil.AppStart
import testutil.tapGl
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.radar.RadarActivity

/**
 * A touch on the GL view reaches the HUD's buttons (the more button opens the menu, the
 * radar button, shown at start by the remote-config defaults, opens the radar, which gets its tiles
 * with the start's setup), and a switch through the search from New York (its own landscape,
 * /l/640) to Prague (the village) lands on the village with the GL thread alive.
 */
class HudTouchTest : AppStart(firstStart = false) {
    /** Picks the first place the search lists for [query]. */
    private fun pick(query: String) {
        openSearch()
        val suggestions = activity.findViewById<ListView>(R.id.suggestions)
        activity.findViewById<EditText>(R.id.query).setText(query)
        device.runUntil { (suggestions.adapter?.count ?: 0) > 0 }
        suggestions.performItemClick(null, 0, 0)
    }

    @Test
    fun aTouchReachesTheHudButtonsAndASwitchToTheVillageKeepsTheGlThread() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val screen = win.glView.landscapeHost.screen
        device.runUntil { screen.radarButton.isVisible }
        // The help page that the first launch opens is not what the taps start.
        while (shadowOf(activity).nextStartedActivity != null) continue

        val more = screen.actionsContainer.getChildren().first { it.javaClass == UiButton::class.java } as UiButton
        device.tapGl(activity.mainFragment!!, more)
        device.runUntil { activity.mainFragment!!.overflowMenuController.isOpen() }
        ShadowDialog.getLatestDialog().dismiss()
        device.tapGl(activity.mainFragment!!, screen.radarButton)
        device.runUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(RadarActivity::class.java.name, intent.component?.className)
        // The radar screen gets its tiles (PNGs) with the start's setup alone.
        val radar = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
        device.runUntil { radar.isDone }
        assertEquals(3, radar.tiles.size)
        for (bytes in radar.tiles.values) assertEquals(0x89.toByte(), bytes!![0])

        // New York's landscape waits for a retry (the stand-in landscape server has no /l/640);
        // the nest has no landscape while a switch runs.
        val landscape = { runCatching { win.glView.landscapeHost.landscape }.getOrNull() }
        pick("New")
        device.runUntil { landscape()?.info?.id?.endsWith("/l/640") == true && landscape()!!.task.error != null }
        pick("Pra")
        device.runUntil { selectedLocationId == PRAGUE && landscape() is HomeLandscape }
        var alive = false
        win.glThreadController.post { alive = true }
        device.runUntil { alive }
    }

    companion object {
        private const val PRAGUE = "gn:3067696"
    }
}

/**
 * The remote config turning the radar button off while the main screen shows it hides the button.
 * A class of its own: each class starts the app once in its own JVM.
 */
class RadarRemoteConfigTest : AppStart(firstStart = false) {

    @Test
    fun theRadarButtonHidesWhenTheRemoteConfigTurnsItOff() {
        start()
        runUntilMainScreen()
        val screen = activity.mainFragment!!.win.glView.landscapeHost.screen
        device.runUntil { screen.radarButton.isVisible }
        (YoModel.remoteConfig.service as FirebaseRemoteConfigService).setTestValue("show_radar_button", "false")
        YoModel.remoteConfig.onChange.dispatch()
        device.runFor(1.0)
        assertFalse("the radar button still shows", screen.radarButton.isVisible)
    }
}
