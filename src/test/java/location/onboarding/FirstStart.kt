package location.onboarding

import android.content.pm.PackageManager
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppStart
import yo.app.R

/**
 * A first start, up to the onboarding's permission request.
 */
abstract class FirstStart : AppStart(firstStart = true) {
    /**
     * Starts the app, presses Next on the explanation and answers the permission request.
     */
    fun startAndAnswerPermission(granted: Boolean) {
        start()
        device.runUntil { activity.currentFragment is ExplanationFragment }
        activity.findViewById<Button>(R.id.button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) device.grantPermissions(RuntimeEnvironment.getApplication())
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }
}
