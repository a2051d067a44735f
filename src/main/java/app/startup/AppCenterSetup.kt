/*
 * Starts the App Center SDK with analytics, crash reporting and in-app distribution for the given
 * fragment's application, then logs whether distribution is enabled. initialize does nothing;
 * initAppCenter needs a fragment attached to an activity.
 */
package app.startup

import app.main.MainFragment
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import com.microsoft.appcenter.AppCenter
import rs.core.log
import yo.lib.mp.model.StoreUtil

object AppCenterSetup {
    fun initialize()
    {
    }

    fun initAppCenter(fragment: MainFragment) {
        AppCenter.start((fragment.requireActivity().application), StoreUtil.getMicrosoftAppcenterAppSecret(), Analytics::class.java, Crashes::class.java, Distribute::class.java)
        Distribute.setEnabledForDebuggableBuild(true)
        // isEnabled returns a future, so the log line is written later from its callback, not
        // during this call.
        Distribute.isEnabled().thenAccept { enabled ->
            logDistributeEnabled(enabled)
        }
    }

    private fun logDistributeEnabled(enabled: Boolean?) {
        log( "Distribute enabled=" + enabled)
    }
}
