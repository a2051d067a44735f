/*
 * Downloads a JSON config as a one-shot WorkManager job and stores its root_domain value in
 * AppPrefs.rootDomain. downloadIfStale checks a fetch policy, the device language and the time
 * since the last download, then may call scheduleDownload. scheduleDownload enqueues unique work
 * tagged "ruConfig". When the job runs, start picks a file from the device language and the home
 * country and starts a JsonDownloadTask. The task is kept in a field so that onStopped can cancel
 * it. onDownloadFinished turns the outcome into success, failure, retry or cancellation on the
 * future that the completer holds.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import config.Settings
import app.locale.ErrorMessages
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.json.JsonDownloadTask
import app.json.JsonHelper
import kotlin.math.abs
import rs.core.RsError
import rs.core.net.HttpError
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.core.AppContext
import app.core.DebugFlags
import time.TimeUtil as TimeSettings
import yo.core.options.AppPrefs

class RuConfigDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {

    /**
     * Assigned at the beginning of start(). The download callback completes it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    /**
     * The running download. cancelTask clears it.
     */
    private var task: CompositeTask? = null

    override fun onStopped() {
        p("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation is posted to the app thread instead of running on the calling thread.
        AppContext.getThread().post {
            cancelTask()
        }
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        val result = CallbackToFutureAdapter.getFuture<ListenableWorker.Result> { completer ->
            run {
                p("RuConfigDownloadWorker.startWork()")
                start(completer)
            }
        }
        return result
    }

    private fun cancelTask() {
        val task = this.task
        // The type check also skips a null task.
        if (task is CompositeTask) {
            if (task.isRunning) {
                task.cancel()
            }
            this.task = null
        }
    }

    private fun start(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>) {
        this.completer = completer
        val locale = Locale.getDefault().language
        // Both flags compare against "ru": one checks the normalized device language, the other
        // the last home country code.
        val isRussianLocale = ErrorMessages.normalizeLanguage(locale) == "ru"
        val isRussianCountry = AppPrefs.instance.getLastHomeCountryCode() == "ru"
        // With a Russian language and another home country, the file is ru_config_ru_locale.json.
        // With neither flag set, it is ru_config.json.
        val fileName: String = if (isRussianLocale && isRussianCountry) {
            "ru_config_ru_locale_ru_home.json"
        } else if (isRussianLocale) {
            "ru_config_ru_locale.json"
        } else if (isRussianCountry) {
            "ru_config_ru_home.json"
        } else {
            "ru_config.json"
        }
        val url = "https://config.weather-app.example/" + fileName
        val task = JsonDownloadTask(url, false)
        this.task = task
        // The callback receives this same task and completer, so the outcome is read from this
        // download.
        task.setOnFinishCallbackFun { e -> onDownloadFinished(task, completer, e) }
        p("RuConfigDownloadWorker.onStartJob(), before task.start()")
        task.start()
    }

    private fun onDownloadFinished(task: JsonDownloadTask, completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>, e: TaskEvent) {
        // A cancelled download cancels the future instead of reporting a result.
        if (task.isCancelled) {
            completer.setCancelled()
            return
        }
        val error = task.error
        // A 404 fails the work; other errors ask WorkManager to retry with backoff.
        if (error is RsError) {
            p("RuConfigDownloadWorker, finish, error")
            if (error is HttpError) {
                if (error.statusCode == 404) {
                    p("File not found, rootDomain discarded to default")
                    // A 404 also clears any stored root domain, which leaves the default domain in
                    // use.
                    AppPrefs.rootDomain = null
                    completer.set(ListenableWorker.Result.failure())
                    return
                }
            }
            completer.set(ListenableWorker.Result.retry())
        } else {
            p("RuConfigDownloadWorker, finish, success")
            val rootDomain = JsonHelper.findString(task.json, "root_domain")
            if (rootDomain != null) {
                p("ru_config detected domain: \"" + rootDomain + "\"")
            }
            // A missing root_domain stores null, which replaces any earlier domain.
            AppPrefs.rootDomain = rootDomain
            completer.set(ListenableWorker.Result.success())
        }
    }

    companion object {
        fun scheduleDownload() {
            p("RuConfigDownloadWorker.download(), scheduling...")
            val manager = WorkManager.getInstance(AppContext.getContext())
            val data = Data.Builder().build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Retries requested by onDownloadFinished back off exponentially from 5000 ms. The tag
            // lets isDownloadPending find this work.
            val request = OneTimeWorkRequest.Builder(RuConfigDownloadWorker::class.java)
                .setInputData(data)
                .addTag("ruConfig")
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // When scheduling is disabled, the built request is discarded and nothing is enqueued.
            if (!Settings.canScheduleWork) return
            manager.enqueueUniqueWork("download-ru-config", ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * Drops a scheduled config download.
         */
        fun cancel() {
            WorkManager.getInstance(AppContext.getContext()).cancelUniqueWork("download-ru-config")
        }

        /**
         * get() blocks the caller until WorkManager returns the list. Any tagged work that is
         * running or enqueued counts as pending.
         */
        fun isDownloadPending(): Boolean {
            val manager = WorkManager.getInstance(AppContext.getContext())
            val result = manager.getWorkInfosByTag("ruConfig")
            for (info in result.get()) {
                if (info.state == WorkInfo.State.RUNNING || info.state == WorkInfo.State.ENQUEUED) {
                    return true
                }
            }
            return false
        }

        fun downloadIfStale() {
            val locale = Locale.getDefault().language
            val isRussianLocale = ErrorMessages.normalizeLanguage(locale) == "ru"
            val policy = AppPrefs.ruConfigFetchPolicy
            // Only the "all" and "ru_locale" policies allow a download, and "ru_locale" also needs
            // a Russian device language.
            val isPolicyKO = policy != "all" && policy != "ru_locale"

            // For example, policy "ru_locale" with an English device language returns here.
            if (isPolicyKO || policy == "ru_locale" && !isRussianLocale) {
                return
            }

            // The threshold is one minute in debug builds and one hour otherwise, in milliseconds.
            val threshold = if (DebugFlags.isDebug) 60_000L else 3_600_000L

            // abs makes a last-download time that lies in the future, such as after a clock
            // change, also count as stale.
            if (abs(TimeSettings.now() - AppPrefs.ruConfigLastDownloadGmt) > threshold) {
                if (!isDownloadPending()) {
                    // The timestamp is written before scheduling. Further calls within the
                    // threshold therefore do nothing, even if the download later fails or
                    // scheduling is disabled.
                    AppPrefs.ruConfigLastDownloadGmt = TimeSettings.now()
                    scheduleDownload()
                }
            }
        }
    }
}
