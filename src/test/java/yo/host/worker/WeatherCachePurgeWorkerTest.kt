package yo.host.worker

import app.core.GlCallback
import app.tasks.Host
import app.weather.WeatherManager
import androidx.work.WorkManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testutil.runMainUntil
import yo.host.YoWindowApplication
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The weather cache purge that the host schedules on load: a record older than a week goes, a
 * fresh one stays.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WeatherCachePurgeWorkerTest {
    @Test
    fun theHostsPurgeRemovesAnOldRecordAndKeepsAFreshOne() {
        // The first launch wipes the app's data when the host loads: the records are written after.
        var loaded = false
        Host.load(GlCallback { loaded = true })
        runMainUntil { loaded }
        val dir = File(WeatherManager.getWeatherDir())
        dir.mkdirs()
        val old = File(dir, "gn_2643743_current_default.json")
        old.writeText("{}")
        old.setLastModified(old.lastModified() - TimeUnit.DAYS.toMillis(8))
        val fresh = File(dir, "gn_1850147_current_default.json")
        fresh.writeText("{}")

        val context = RuntimeEnvironment.getApplication()
        WorkManager.getInstance(context).cancelUniqueWork("weather_cache_purge").result.get()
        WeatherCachePurgeWorker.schedule(context)
        runMainUntil { !old.exists() }
        assertTrue(fresh.exists())
    }
}
