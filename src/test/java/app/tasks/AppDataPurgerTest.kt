package app.tasks

import app.core.GlCallback
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.runMainUntil
import testutil.startStandInServers
import yo.host.YoWindowApplication
import yo.lib.mp.model.RemoteConfigService
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import java.io.File

/**
 * With the remote config's "purge_appdata" on, the host's files purge moves an appdata
 * file that has no record out of the app's files into its cache.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AppDataPurgerTest {
    @Test
    fun anAppdataFileWithoutItsRecordGoesToTheCache() {
        val app = RuntimeEnvironment.getApplication()
        val http = startStandInServers()
        var ready = false
        // The callback flips ready, and runMainUntil pumps the main looper until it has.
        Host.load(GlCallback { ready = true })
        runMainUntil { ready }
        val service = YoModel.remoteConfig.service
        // Kotlin's "by service" delegation forwards every other member to the loaded service; only
        // getString is overridden.
        YoModel.remoteConfig = YoRemoteConfig(object : RemoteConfigService by service {
            override fun getString(key: String): String? = if (key == "purge_appdata") "true" else service.getString(key)
        })
        // Written straight to disk, so the file has no record, which is the case the purge moves.
        val stray = File(app.filesDir, "appdata/stray.json").apply { parentFile!!.mkdirs(); writeText("{}") }

        Host.filesPurgeController.purge()

        // Polls on the main looper, so a purge that finishes its move later still passes.
        runMainUntil { !stray.exists() }
        assertTrue(File(app.cacheDir, "appdata/stray.json").exists())
        http.stop(0)
    }
}
