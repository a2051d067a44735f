package yo.host

import android.app.Application
import android.content.res.Configuration
import app.tasks.Host
import androidx.work.Configuration as WorkConfiguration

/**
 * The manifest's Application: hands the process start and configuration changes to the Host, and
 * gives WorkManager its configuration (WorkManager starts on first use).
 */
class YoWindowApplication : Application(), WorkConfiguration.Provider {
    override fun onCreate() {
        super.onCreate()
        Host.attachToApplication(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Host.onConfigurationChanged(newConfig)
    }

    override fun getWorkManagerConfiguration(): WorkConfiguration = WorkConfiguration.Builder().build()
}
