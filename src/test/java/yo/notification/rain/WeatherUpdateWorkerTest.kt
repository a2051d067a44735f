/*
 * Checks that WeatherUpdateWorker keeps one unique periodic work named rain_check_periodic however
 * often it is scheduled, and that cancel leaves that work CANCELLED.
 */
package yo.notification.rain

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WeatherUpdateWorkerTest {
    @Test
    fun schedulesOneHourlyUpdateAndCancelsIt() {
        val context = RuntimeEnvironment.getApplication()
        val config = Configuration.Builder()
            .setTaskExecutor(Executors.newSingleThreadExecutor())
            .build()
        // WorkManager is initialised here, with a single-thread task executor, before getInstance
        // is called on it.
        WorkManager.initialize(context, config)
        val manager = WorkManager.getInstance(context)

        WeatherUpdateWorker.schedule(context)
        // Scheduling a second time still leaves one entry under the unique name, so a repeat call
        // does not add another periodic work.
        WeatherUpdateWorker.schedule(context)
        val infos = manager.getWorkInfosForUniqueWork("rain_check_periodic").get()
        assertEquals(1, infos.size)
        assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)

        WeatherUpdateWorker.cancel(context)
        assertEquals(WorkInfo.State.CANCELLED, manager.getWorkInfosForUniqueWork("rain_check_periodic").get()[0].state)
    }
}
