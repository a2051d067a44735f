/*
 * Sends a user weather observation to a server as a one-shot WorkManager job. enqueue packs the
 * request options into the work input and schedules unique work that needs a network connection.
 * When the job runs, startWork hands a SendTask to Host.instance.loadModel; SendTask stores the
 * completer and queues a SendStep, and SendStep calls sendData. sendData drops unusable entries,
 * turns the rest into strings, adds the analytics parameters and cid, and starts a
 * WeatherReportSender whose result completes the future. The completer field is shared state, and
 * a cancelled future also cancels the pending send request.
 */
package yo.host.worker

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import config.Settings
import java.util.concurrent.TimeUnit
import app.location.CoordinateFormatter
import app.debug.Log
import network.InternetAccess
import report.WeatherReportSender
import server.RequestUrlConfig
import app.core.DebugFlags
import app.core.GlCallback
import app.tasks.Host
import time.TimeUtil as TimeSettings

internal class ReportWeatherWorker(context: Context, parameters: WorkerParameters) : ListenableWorker(context, parameters) {
    /**
     * The request returned by the sender. It is kept only so onFutureDone can cancel it, and is
     * cleared after that.
     */
    private var request: WeatherReportSender.Request? = null
    /**
     * SendTask.run sets this field, and sendData and onSendResult read it, so neither may run
     * before that step.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<ListenableWorker.Result>

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        Log.i(TAG, "startWork:")
        // This lambda does not complete the future. myCompleter completes it later, from sendData
        // or onSendResult.
        val result = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer -> Host.instance.loadModel(SendTask(this, completer)) }
        // The listener runs after any completion, including cancellation by WorkManager.
        result.addListener({ onFutureDone(result) }, WorkerExecutors.instance.executor)
        return result
    }

    private fun sendData(data: Data) {
        Log.i(TAG, "send: gmt=" + TimeSettings.formatGmt(WeatherRequestLoadTaskOptions.fromData(data).gmt))
        val data0 = data.keyValueMap.toMutableMap()
        val i = data0.iterator()
        while (i.hasNext()) {
            val entry = i.next()
            val v = entry.value
            // NaN floats and doubles, the holdFor key and null values are dropped. As a result
            // formatValue never receives a null, and NaN readings are not sent.
            if (v is Float && v.isNaN()) i.remove()
            else if (v is Double && v.isNaN()) i.remove()
            else if (entry.key == "holdFor") i.remove()
            else if (v == null) i.remove()
        }
        // Each remaining value becomes a string under the same key. A value of an unsupported type
        // makes formatValue throw.
        val data1 = data0.entries.associate { entry -> entry.key to formatValue(entry.key, entry.value) }.toMutableMap()
        // add root part
        for (param in RequestUrlConfig.analyticsParams.keys) {
            val paramValue = RequestUrlConfig.analyticsParams.get(param)
            // A missing analytics value is sent as the literal text "null".
            data1[param] = paramValue ?: "null"
        }
        data1["cid"] = RequestUrlConfig.cid
        // A blocked network ends the work as failure, which WorkManager does not retry.
        if (InternetAccess.isBlocked()) {
            Log.i(TAG, "send: InternetAccessLock")
            myCompleter.set(ListenableWorker.Result.failure())
            return
        }
        val task = WeatherReportSender()
        task.setOnResult { result -> onSendResult(result) }
        request = task.send(data1)
    }

    private fun onSendResult(result: Boolean) {
        if (DebugFlags.isDebug) {
            val m = "User weather send success=$result"
            val toast = Toast.makeText(applicationContext, m, Toast.LENGTH_LONG)
            toast.show()
        }
        // Success completes with success() and failure with retry(). WorkManager backoff then
        // decides any retry.
        val workerResult = if (result) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
        myCompleter.set(workerResult)
    }

    private fun formatValue(key: String, value: Any): String {
        // lat, lon and utc_observed have their own formats. If a coordinate formatter returns
        // null, the value becomes an empty string. A utc_observed Long gets "Z" appended to the
        // formatGmt output.
        when (key) {
            "lat" -> return CoordinateFormatter.formatLatitude(value as Double) ?: return ""
            "lon" -> return CoordinateFormatter.formatLongitude(value as Double) ?: return ""
            "utc_observed" -> return TimeSettings.formatGmt(value as Long) + "Z"
        }
        return when (value) {
            is Double -> CoordinateFormatter.formatCoordinate(value) ?: return ""
            is Int -> value.toString()
            is Float -> value.toString()
            is String -> value
            else -> throw IllegalArgumentException("Unexpected parameter " + key)
        }
    }

    private fun onFutureDone(result: ListenableFuture<ListenableWorker.Result>) {
        // Cancelling the future, for example when WorkManager stops the work, also cancels a send
        // that is still in flight.
        if (result.isCancelled) {
            val r = this.request
            if (r != null) {
                r.cancel()
                this.request = null
            }
        }
        if (result.isDone) {
            Log.i(TAG, "done")
        }
    }

    private class SendTask(private val worker: ReportWeatherWorker, private val completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): GlCallback {
        override fun run() {
            // This must happen before SendStep runs, so that sendData can complete the future.
            worker.myCompleter = completer
            // The send is not run here. It is queued as a second callback through loadModel.
            Host.instance.loadModel(SendStep(worker, completer))
        }
    }

    private class SendStep(private val worker: ReportWeatherWorker, private val completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): GlCallback {
        override fun run() {
            worker.sendData(worker.inputData)
        }
    }

    companion object {
        private const val TAG = "ReportWeatherWorker"

        /**
         * Each run waits one second and needs a connected network. Retries requested by
         * onSendResult back off exponentially, starting at five minutes.
         */
        fun enqueue(context: Context, data: WeatherRequestLoadTaskOptions) {
            Log.i(TAG, "enqueue")
            val manager = WorkManager.getInstance(context)
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val input = data.toData()
            val request = OneTimeWorkRequest.Builder(ReportWeatherWorker::class.java)
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(input)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
            // When scheduling is disabled, the built request is discarded and nothing is enqueued.
            if (!Settings.canScheduleWork) return
            // REPLACE lets a new report supersede any pending or running one under the same unique
            // name.
            manager.enqueueUniqueWork("SendWeatherWorker", ExistingWorkPolicy.REPLACE, request)
        }

        fun cancel(context: Context) {
            Log.i(TAG, "cancel")
            val manager = WorkManager.getInstance(context)
            // Uses the same unique name as enqueue.
            manager.cancelUniqueWork("SendWeatherWorker")
        }
    }
}
