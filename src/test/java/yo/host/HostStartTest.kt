package yo.host

import androidx.work.WorkManager
import app.core.GlCallback
import app.location.LocationManager
import app.tasks.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.runMainUntil
import yo.core.options.GeneralOptions
import yo.core.options.GeoLocationOptions
import yo.core.options.Options2
import yo.lib.mp.model.YoModel
import java.io.File

/**
 * The host starts once a process (Host and the model are process-wide), so the start and the
 * second start's read-back are one test; surefire runs each test class in its own JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class HostStartTest {
    @Test
    fun theAppStartsToOnLoadAndASecondStartReadsBackWhatItSaved() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest names the Application this test runs with (robolectric.properties gives the
        // other tests a plain one).
        assertEquals(YoWindowApplication::class.java.name, app.packageManager.getApplicationInfo(app.packageName, 0).className)
        assertTrue(Host.isInitialized)
        assertNull(Host.startupError)
        val optionsFile = File(app.filesDir, "options.json")
        assertFalse(optionsFile.exists())

        var ready = false
        Host.load(GlCallback { ready = true })
        runMainUntil { ready }
        assertTrue(Host.isLoadFinished())

        // First run: the options file is missing, so the options hold their defaults.
        assertNull(YoModel.options.loadTask)
        assertNull(GeoLocationOptions.getServiceId())
        // The location list is restored: home plus the demo locations.
        val manager = Host.model.locationManager
        assertEquals("gn:2640729", manager.resolveId("#home"))
        assertEquals(6, manager.recentIds.size)
        assertTrue(YoModel.remoteConfig.loaded)
        assertEquals("unlimited_yearly", YoModel.remoteConfig.getString("year_sku"))
        // onLoad posts the start of the weather download works: the home's current weather.
        val workManager = WorkManager.getInstance(app)
        runMainUntil { workManager.getWorkInfosForUniqueWork("weather_download:#home/current").get().isNotEmpty() }

        // A changed option and the locations are saved; a second start's loaders read them back.
        GeneralOptions.setVersionCode(1184)
        runMainUntil { optionsFile.exists() && optionsFile.readText().contains("1184") && !manager.repository.writeTaskRunner.isRunning }
        val options = Options2(optionsFile.path)
        GeneralOptions.readJson(null)
        val optionsLoad = checkNotNull(options.loadTask)
        optionsLoad.start()
        runMainUntil { optionsLoad.isFinished }
        assertEquals(1184, GeneralOptions.getVersionCode())

        val recents = ArrayList(manager.recentIds)
        val second = LocationManager()
        val locationsLoad = checkNotNull(second.pendingUpdates)
        locationsLoad.start()
        runMainUntil { locationsLoad.isFinished }
        assertEquals(recents, second.recentIds)
        assertEquals("gn:2640729", second.resolveId("#home"))
    }
}
