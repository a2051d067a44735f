package app.tasks

import app.core.GlCallback
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.runMainUntil
import testutil.startStandInServers
import util.Assertions
import yo.core.options.AppPrefs
import yo.host.YoWindowApplication

/**
 * The host's start asks Firebase Installations for the installation id; its stand-in
 * fails, and the id the task generates instead is stored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class InstallationIdTaskTest {
    @Test
    fun aFailedInstallationsRequestStoresAGeneratedId() {
        // As Android runs the app, without Java assertions (with them the task skips Firebase).
        Assertions::class.java.classLoader!!.setClassAssertionStatus(Assertions::class.java.name, false)
        val http = startStandInServers()
        var ready = false
        Host.load(GlCallback { ready = true })
        runMainUntil { ready && AppPrefs.getClientId() != null }
        assertTrue(AppPrefs.getClientId()!!.matches(Regex("[0-9a-f]{64}")))
        http.stop(0)
    }
}
