package location.onboarding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel

/**
 * On a first start the user grants the location permission and the device's fix
 * (Paris) becomes the home, where the main screen opens.
 */
class OnboardingGeoTest : FirstStart() {
    @Test
    fun grantedPermissionAndAGeoFixMakeTheDevicesPlaceTheHome() {
        startAndAnswerPermission(granted = true)
        runUntilMainScreen()
        assertEquals(PARIS, YoModel.locationManager.resolveId("#home"))
        assertTrue(YoModel.locationManager.isGeoLocationOn)
        assertEquals(PARIS, selectedLocationId)
        assertTrue(AppPrefs.isLocationOnboardingSeen)
    }

    companion object {
        private const val PARIS = "gn:2988507"
    }
}
