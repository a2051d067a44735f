package yo.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import app.core.GlCallback
import app.main.MainFragment
import app.tasks.Host
import location.onboarding.LoadingFragment
import location.onboarding.LocationOnboardingController
import permissionui.PermissionUiController
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.task.AsyncTaskAccess
import rs.core.task.CompositeTask
import settings.Settings
import ui.HostActivity
import util.LocationPermission
import yo.core.options.AppPrefs

/**
 * The launcher activity: hosts MainFragment, which loads the model itself, and forwards it back,
 * new intent, window focus, post-resume and activity results. On a first start whose location
 * onboarding is not yet seen and with no home, the onboarding (onboardingController) runs first
 * and the main screen opens once it has finished. In lock-screen mode (an alarm) it shows over the
 * lock screen and turns the screen on. onActivityEvent dispatches each resume/pause ("resume",
 * "pause").
 */
class MainActivity : HostActivity(AsyncTaskAccess(CompositeTask())) {
    val onActivityEvent = ObservableValue<Event>()

    private var paused = true
    private var lockScreenMode = false

    /**
     * The location onboarding while it runs, else null.
     */
    var onboardingController: LocationOnboardingController? = null
        private set

    /**
     * Asks for runtime permissions on the activity's own behalf (the onboarding's).
     */
    val permissionController = PermissionUiController(this)

    val mainFragment: MainFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as MainFragment?

    override fun doCreate(savedInstanceState: Bundle?) {
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) != null) return
        if (AppPrefs.isLocationOnboardingSeen) {
            showMain()
            return
        }
        // The onboarding works on the loaded locations, so the model loads first.
        Host.loadModel(GlCallback { if (!isDestroyed) startOnboardingOrMain() })
    }

    private fun startOnboardingOrMain() {
        if (Host.locationManager.hasFixedHome()) {
            showMain()
            return
        }
        val controller = LocationOnboardingController(this)
        onboardingController = controller
        controller.finishedValue.add { onOnboardingFinished() }
        controller.start()
        if (controller.isFinished) return
        // With the permission held, geo detection has started and there is nothing to explain.
        val hasGeo = LocationPermission.hasPermission() && Settings.isAutoDetectEnabled()
        showFragment(if (hasGeo) LoadingFragment() else controller.createExplanationFragment())
    }

    /**
     * The main screen opens at the home the onboarding chose; without one, the location search
     * opens over it.
     */
    private fun onOnboardingFinished() {
        val controller = onboardingController ?: return
        AppPrefs.setLocationOnboardingSeen(true)
        onboardingController = null
        controller.dispose()
        val locationManager = Host.locationManager
        val fragment = showMain()
        if (!locationManager.hasFixedHome() && !locationManager.isGeoLocationOn && fragment.isAdded) {
            fragment.win.onReady.once { fragment.openLocationSearch() }
        }
    }

    private fun showMain(): MainFragment {
        val fragment = MainFragment()
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, FRAGMENT_TAG)
            .commitNowAllowingStateLoss()
        // Shown after the onboarding, the activity has post-resumed already.
        if (!paused) fragment.onPostResume()
        return fragment
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (permissionController.isOwnRequest(requestCode)) {
            permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun doDestroy() {
        onboardingController?.dispose()
        onboardingController = null
    }

    override fun onResume() {
        super.onResume()
        paused = false
        onActivityEvent.dispatch(Event("resume"))
    }

    override fun onPause() {
        paused = true
        super.onPause()
        onActivityEvent.dispatch(Event("pause"))
    }

    fun isActivityPaused(): Boolean = paused

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (onboardingController?.onBackPressed() == true) {
            return
        }
        val fragment = mainFragment
        if (fragment != null && fragment.onBackPressed()) {
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        mainFragment?.onNewIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mainFragment?.onWindowFocusChanged(hasFocus)
    }

    override fun onPostResume() {
        super.onPostResume()
        mainFragment?.onPostResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        @Suppress("DEPRECATION")
        mainFragment?.onActivityResult(requestCode, resultCode, data)
    }

    fun isLockScreenMode(): Boolean = lockScreenMode

    fun enterLockScreenMode() {
        lockScreenMode = true
        setLockScreenFlags(true)
    }

    fun exitLockScreenMode() {
        lockScreenMode = false
        setLockScreenFlags(false)
    }

    private fun setLockScreenFlags(on: Boolean) {
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(on)
            setTurnScreenOn(on)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (on) window.addFlags(flags) else window.clearFlags(flags)
        }
    }

    /**
     * Leaves the app: the activity finishes, the process stays.
     */
    fun exitApp() {
        finish()
    }

    companion object {
        private const val FRAGMENT_TAG = "main"
    }
}
