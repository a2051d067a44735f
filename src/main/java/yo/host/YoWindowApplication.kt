package yo.host

import android.app.Application
import android.content.res.Configuration
import app.tasks.Host

/**
 * The manifest's Application: hands the process start and configuration changes to the Host.
 */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Host.attachToApplication(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Host.onConfigurationChanged(newConfig)
    }
}
