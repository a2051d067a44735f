package location.onboarding

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * Issue #16: on a first start the user denies the location permission; the IP location
 * (Edinburgh) is offered, and Yes makes it the home, where the main screen opens.
 */
class OnboardingIpTest : FirstStart() {
    @Test
    fun deniedPermissionOffersTheIpPlaceAndYesMakesItTheHome() {
        startAndAnswerPermission(granted = false)
        device.runUntil { activity.currentFragment is ConfirmationFragment }
        assertEquals("Edinburgh", activity.findViewById<TextView>(R.id.top_text).text.toString())
        activity.findViewById<Button>(R.id.right_button).performClick()
        runUntilMainScreen()
        assertTrue(YoModel.locationManager.hasFixedHome())
        assertEquals(EDINBURGH, YoModel.locationManager.resolveId("#home"))
        assertEquals(EDINBURGH, selectedLocationId)
    }

    companion object {
        private const val EDINBURGH = "gn:2650225"
    }
}
