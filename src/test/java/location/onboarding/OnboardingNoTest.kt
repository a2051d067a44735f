package location.onboarding

import android.widget.Button
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.app.R
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel

/**
 * On a first start with the permission denied, No to the IP location leaves no home;
 * the main screen opens with the location search over it.
 */
class OnboardingNoTest : FirstStart() {
    @Test
    fun noToTheIpPlaceOpensTheSearch() {
        startAndAnswerPermission(granted = false)
        device.runUntil { activity.currentFragment is ConfirmationFragment }
        activity.findViewById<Button>(R.id.left_button).performClick()
        runUntilMainScreen()
        device.runUntil { activity.findViewById<Button>(R.id.use_my_location) != null }
        assertFalse(YoModel.locationManager.hasFixedHome())
        assertTrue(AppPrefs.isLocationOnboardingSeen)
    }
}
