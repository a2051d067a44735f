/*
 * Drives RuConfigDownloadWorker against a local HTTP server that serves data from a temporary CSV
 * file. The user root domain points at that server's port, so the worker's first download fetches
 * from it and stores the served root domain in AppPrefs. The server is then stopped and the
 * last-download time cleared, so the next downloadIfStale starts an attempt that fails.
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.sun.net.httpserver.HttpServer
import net.RequestMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import platform.AppSettings
import server.RuConfigServer
import testutil.Device
import yo.core.options.AppPrefs
import yo.host.YoWindowApplication
import java.io.File
import java.net.InetSocketAddress

/**
 * The ru_config download: the worker stores the root domain the config server gives; a download
 * that fails keeps the stored one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RuConfigDownloadWorkerTest {
    @Test
    fun storesTheServedRootDomainAndKeepsItWhenTheDownloadFails() {
        val app = RuntimeEnvironment.getApplication()
        val data = File.createTempFile("ru_config", ".csv")
        // The one row ties ru_config.json to ru.service.example, the root domain the first
        // download is expected to store.
        data.writeText("ru_config.json,ru.service.example\n")
        // Port 0 lets the system pick a free port, which is read back through http.address.port.
        val http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        RuConfigServer(data, http)
        http.start()
        AppPrefs.setUserRootDomain("localhost:" + http.address.port)
        AppSettings.setString("ruConfigFetchPolicy", "all")
        val device = Device(app, 51.75, -1.26)

        RuConfigDownloadWorker.downloadIfStale()
        device.runUntil { AppPrefs.getRootDomain() == "ru.service.example" }

        // The server is gone: the next download fails and the root domain stays.
        http.stop(0)
        var requested = false
        RequestMonitor.onRequest.add { requested = true }
        // Setting the last download time to 0 makes the stored config count as stale, so
        // downloadIfStale enqueues the work again.
        AppPrefs.setRuConfigLastDownloadGmt(0)
        RuConfigDownloadWorker.downloadIfStale()
        val work = WorkManager.getInstance(app)
        // Waiting for both the request and the RUNNING state shows that the failing attempt has
        // really started. runFor then gives it a second of device time to fail before the root
        // domain is checked.
        device.runUntil { requested && work.getWorkInfosForUniqueWork("download-ru-config").get()[0].state == WorkInfo.State.RUNNING }
        device.runFor(1.0)
        assertEquals("ru.service.example", AppPrefs.getRootDomain())
    }
}
