package yo.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import app.main.MainFragment
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.task.AsyncTaskAccess
import rs.core.task.CompositeTask
import ui.HostActivity

/**
 * The launcher activity: hosts MainFragment, which loads the model itself, and forwards it back,
 * new intent, window focus, post-resume and activity results. In lock-screen mode (an alarm) it
 * shows over the lock screen and turns the screen on. onActivityEvent dispatches each
 * resume/pause ("resume", "pause").
 */
class MainActivity : HostActivity(AsyncTaskAccess(CompositeTask())) {
    val onActivityEvent = ObservableValue<Event>()

    private var paused = true
    private var lockScreenMode = false

    val currentFragment: MainFragment?
        get() = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as MainFragment?

    override fun doCreate(savedInstanceState: Bundle?) {
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, MainFragment(), FRAGMENT_TAG)
                .commitNow()
        }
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
        val fragment = currentFragment
        if (fragment != null && fragment.onBackPressed()) {
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        currentFragment?.onNewIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        currentFragment?.onWindowFocusChanged(hasFocus)
    }

    override fun onPostResume() {
        super.onPostResume()
        currentFragment?.onPostResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        @Suppress("DEPRECATION")
        currentFragment?.onActivityResult(requestCode, resultCode, data)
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
