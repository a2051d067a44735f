package location.onboarding

import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * On a first start the user denies the location permission; the IP location
 * (Edinburgh) is offered, and Yes makes it the home, where the main screen opens; the HUD's
 * location line names it, and then a place picked in the search.
 */
class OnboardingIpTest : FirstStart() {
    @Test
    fun deniedPermissionOffersTheIpPlaceAndYesMakesItTheHomeThatTheHudNames() {
        startAndAnswerPermission(granted = false)
        device.runUntil { activity.currentFragment is ConfirmationFragment }
        assertEquals("Edinburgh", activity.findViewById<TextView>(R.id.top_text).text.toString())
        activity.findViewById<Button>(R.id.right_button).performClick()
        runUntilMainScreen()
        assertTrue(YoModel.locationManager.hasFixedHome())
        assertEquals(EDINBURGH, YoModel.locationManager.resolveId("#home"))
        assertEquals(EDINBURGH, selectedLocationId)

        // The line's text, read on the GL thread: the last read.
        val win = activity.mainFragment!!.win
        var read: String? = null
        val line = { win.glThreadController.post { read = win.getHud().headerLocationController.view.locationButton.locationText.text }; read }
        device.runUntil { line() == "Edinburgh" }
        openSearch()
        activity.findViewById<EditText>(R.id.query).setText("Pa")
        val suggestions = activity.findViewById<ListView>(R.id.suggestions)
        device.runUntil { (suggestions.adapter?.count ?: 0) == 2 }
        suggestions.performItemClick(null, 1, 1)
        device.runUntil { line() == "Palermo" }
    }

    companion object {
        private const val EDINBURGH = "gn:2650225"
    }
}
