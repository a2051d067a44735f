package yo.notification.rain

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.GlCallback
import app.tasks.Host
import com.google.common.util.concurrent.ListenableFuture

/**
 * The second step of the rain check ("rain_check", after WeatherUpdateWorker): the rain
 * controller looks at the updated forecast on the main thread, once its rain model has the forecast.
 */
class NotificationWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    override fun startWork(): ListenableFuture<Result> = CallbackToFutureAdapter.getFuture { completer ->
        Host.load(GlCallback {
            val controller = Host.rainNotificationController
            val check: () -> Unit = {
                controller.checkForRain()
                completer.set(Result.success())
            }
            val forecast = controller.rainModel.locationNotifier.forecast
            if (forecast.hasIntervals()) check() else forecast.weatherEvents.once(check)
        })
    }
}
