/*
 * Runs the share flow for the main weather screen. It offers share options, captures a GL
 * screenshot, builds a text description and an optional Firebase short link, writes the image to a
 * cache file and hands everything to the system share chooser. share() builds the option map and
 * then either exports a screenshot directly or shows a picker, whose choice is routed by
 * onShareOptionSelected. The screenshot export is a composite task whose subtasks hop between the
 * GL thread and the main thread; finishListener then turns their results into a send intent. The
 * fields isSharing, isCancelled, task and dialog are kept in step by startSharing, onTaskFinished,
 * the dialog cancel listener and dispose.
 */
package app.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink

import app.core.LocationIdResolver
import app.core.Store
import j9.BuildInfo as DistributionInfo

import graphics.GlScreenshot

import app.tasks.Host

import locale.CalendarNames
import app.locale.ErrorMessages

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel

import activityresult.ActivityResultController

import app.moment.MomentModel

import app.core.DebugFlags
import app.core.GlCallback

import rs.core.RsError
import rs.core.event.EventListener
import rs.core.logInfo
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController

import app.core.AppContext
import rs.core.thread.Threads
import app.debug.Log

import settings.Settings

import share.LandscapeShareUtil

import time.TimeUtil

import units.formatValue

import weather.formatDescription

import yo.host.worker.WorkerPool
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

class ShareController(private val fragment: MainFragment) {
    /**
     * The single progress dialog. showProgressDialog reuses it while it is non-null, so every
     * close path sets it back to null so that a later share can show a fresh one.
     */
    private var dialog: AlertDialog? = null
    /**
     * The task most recently started by startExport or shareScreenshot, kept so that dispose and
     * the dialog cancel listener can cancel it; the landscape-file task started from
     * onShareOptionSelected is not stored here.
     */
    private var task: Task2? = null
    private var isSharing = false
    /**
     * Reset to false in startSharing. captureScreenshot checks it after drawing and again after
     * reading pixels, so a share cancelled mid-capture yields no bitmap.
     */
    private var isCancelled = false
    private var sharePending = false

    // 1 - regular screenshot, 2 - square screenshot
    private var screenshotMode = 1

    fun markPending() {
        sharePending = true
    }

    /**
     * Resolved on every access through requireActivity, so it throws if the fragment is not
     * attached at that moment.
     */
    private val activity: Activity
        get() = fragment.requireActivity()

    /**
     * A second request while one is running is dropped. isSharing is set in startSharing and
     * cleared in onTaskFinished or when the progress dialog is cancelled.
     */
    fun share() {
        // The flags and the dialog reference are read and written without locks, so share()
        // insists on the main thread.
        AppContext.getInstance().getMainThreadController().assertThread()
        if (isSharing) {
            Log.warn("Share requested while sharing, skipped")
            return
        }

        val options = buildShareOptions()
        // The screenshot option is always present, so a single-entry map means no square option
        // (unsupported or not portrait) and a non-picture landscape; the picker is then skipped
        // and a regular screenshot is exported.
        if (options.size == 1) {
            screenshotMode = 1
            startExport()
            return
        }

        showShareDialog(options)
    }

    /**
     * The screen goes away: a running share is cancelled and its dialog closed.
     */
    fun dispose() {
        // Setting isCancelled also makes an in-flight captureScreenshot discard its bitmap.
        task?.cancel()
        isCancelled = true
        dismissDialog()
    }

    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Marks sharing as started, shows progress, resolves the selected location to a landscape id
     * and runs the composite export with finishListener. The two checkNotNull calls throw
     * IllegalStateException when no location is selected or when LandscapeInfoCollection has no
     * entry for the resolved id.
     */
    fun startExport() {
        startSharing()

        val model = Host.getModel()
        val locationManager = model.getLocationManager()
        val resolvedId =
            YoModel.landscapeManager.resolveLandscapeIdForLocationId(checkNotNull(locationManager.selectedLocationId))
        val task = ExportLocationScreenshotTask(checkNotNull(LandscapeInfoCollection.getOrNull(resolvedId)))
        task.onFinishCallback = finishListener
        task.start()
        // Stored after start so that dispose or the dialog cancel listener can cancel this run.
        this.task = task
    }

    /**
     * Called when the composite export ends. A cancelled task returns silently because the cancel
     * path has already reset the state. Otherwise onTaskFinished closes the dialog and clears
     * isSharing, and on success the description, subject, share URL and screenshot URI are
     * combined into one image send intent.
     */
    private val finishListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.getTask() as ExportLocationScreenshotTask
            if (task.isCancelled) {
                return
            }

            val error = task.error
            onTaskFinished(error)
            if (error != null) {
                return
            }

            val text = checkNotNull(task.descriptionTask.text)
            val location = checkNotNull(fragment.win.getSceneState().location.getMainInfo())
            val subject = ErrorMessages.getString("YoWindow Weather") + ": " + location.name
            // The download URL is the default and is replaced only when a ShortLinkTask was added
            // and succeeded. For example, a local landscape has no short-link task, so its message
            // ends with this URL.
            var url = StoreUtil.getShortDownloadFreeUrl()
            val linkTaskSnapshot = task.shortLinkTask
            if (linkTaskSnapshot != null && linkTaskSnapshot.isSuccess()) {
                url = checkNotNull(linkTaskSnapshot.shortLink)
            }

            // The message layout is the description text, a newline, the localized download
            // prompt, a space and then the URL.
            val message = text + "\n" + ErrorMessages.get("Download YoWindow Weather") + " " + url
            val screenshotUri = checkNotNull(task.screenshotTask.getUri())
            sendShareIntent(screenshotUri, subject, message)
        }
    }

    private fun startSharing() {
        // Both flags are set before any task starts, so the cancellation checks in capture and in
        // the task callbacks see the new run.
        isSharing = true
        isCancelled = false

        showProgressDialog()
    }

    /**
     * Built once per controller and attached to every progress dialog; because the dialog is
     * cancelable, back or an outside tap fires it.
     */
    private val cancelListener =
        DialogInterface.OnCancelListener { di -> onDialogCancel(this, di) }

    @Suppress("UNUSED_PARAMETER")
    private fun onDialogCancel(controller: ShareController, di: DialogInterface) {
        val task = controller.task
        task?.cancel()
        controller.isCancelled = true
        controller.isSharing = false
        controller.dialog = null
    }

    private fun showShareDialog(options: Map<String, String>) {
        // The orientation, landscape info and isLocal are read when the picker opens and passed to
        // the click handler; they are not re-read at click time.
        val orientation = fragment.resources.configuration.orientation
        val landscapeInfo = checkNotNull(fragment.win.glView.landscapeHost
            .landscape.info)
        val landscapeId = checkNotNull(landscapeInfo.getId())
        // A landscape whose id is local or a content URL is shared as a file; any other picture
        // landscape is shared as a download link.
        val isLocal = LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)
        val builder: AlertDialog.Builder = AlertDialog.Builder(fragment.getActivity())
        builder.setTitle(ErrorMessages.get("Share"))
        // The keys and the labels come from the same LinkedHashMap in the same order, so clicked
        // item index i maps to ids[i].
        val ids = options.keys.toTypedArray()
        builder.setItems(options.values.toTypedArray<CharSequence>(),
            DialogInterface.OnClickListener { di, i ->
                onShareOptionSelected(ids, isLocal, this, landscapeInfo, orientation, di, i)
            })
        builder.show()
    }

    private fun showProgressDialog() {
        // Only one progress dialog exists at a time; a second call while one is shown does
        // nothing.
        if (this.dialog != null) {
            return
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setMessage(ErrorMessages.get("Please wait...")).setCancelable(true).setTitle("YoWindow")
        builder.setOnCancelListener(this.cancelListener)
        val dialog = builder.create()
        dialog.show()
        this.dialog = dialog
    }

    /**
     * Launches the intent prepared by LandscapeShareTask. Only picture landscapes are accepted,
     * and ids starting with "http" throw, because onShareOptionSelected sends non-local landscapes
     * to shareLandscapeLink instead.
     */
    private fun shareLandscapeFile(intent: Intent) {
        AppContext.ensureInitialized()
        val landscapeInfo = checkNotNull(fragment.win.glView.landscapeHost
            .landscape.info)
        if (landscapeInfo.getManifest().getType() != "picture") {
            throw IllegalStateException("Not a picture")
        }

        val landscapeId = checkNotNull(landscapeInfo.getId())
        if (landscapeId.startsWith("http")) {
            throw IllegalStateException("Do not share remote landscapes as a file anymore")
        } else {
            val controller: ActivityResultController = fragment.getActivityResultController()
            // Each launch adds a listener to onResult; when the first result argument is true,
            // that listener tells the fragment that the native popup closed.
            controller.onResult.add(object : EventListener<ActivityResultController.Result> {
                override fun onEvent(value: ActivityResultController.Result) {
                    if (value.args[0] as Boolean) {
                        fragment.onAfterNativePopupClosed2()
                    }
                }
            })
            controller.startActivity(fragment, intent)
        }
    }


    private fun shareLandscapeLink(landscapeInfo: LandscapeInfo) {
        AppContext.ensureInitialized()
        // Subject example: a manifest named "Beach" gives the localized app name and "Landscape"
        // label, joined by " | ", followed by " | Beach"; a null name leaves only the first two
        // parts.
        var subject = ErrorMessages.get("YoWindow Weather") + " | " + ErrorMessages.get("Landscape")
        val landscapeName = landscapeInfo.getManifest().getName()
        if (landscapeName != null) {
            subject = subject + " | " + landscapeName
        }

        val landscapeId = checkNotNull(landscapeInfo.getId())
        val shortId = LandscapeServer.getShortId(landscapeId)
        // For short id "abc" this gives LANDSCAPE_BASE_URL + "/abc/landscape.yla", which appears
        // as plain text in the message and as a link in the HTML variant.
        val downloadUrl = LandscapeServer.LANDSCAPE_BASE_URL + "/" + shortId + "/landscape.yla"
        val text =
            ErrorMessages.get("YoWindow Weather app required to open the landscape.") + "\n" + ErrorMessages.get(
                "Download YoWindow Weather"
            ) + " https://share.example/app\n" + ErrorMessages.get("Landscape file") + " " + downloadUrl + "\n        \n"
        // The HTML variant is for receivers that read EXTRA_HTML_TEXT; trimIndent strips the
        // whitespace that the lines share at their start.
        val htmlText =
            """
            ${ErrorMessages.get("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://share.example/app">${ErrorMessages.get("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$downloadUrl">${ErrorMessages.get("Landscape file")}</a>
            """.trimIndent()
        val title = ErrorMessages.get("Share")
        val intent: Intent = Intent()
        // These string action and extra keys are the same values as Intent.ACTION_SEND and the
        // matching Intent.EXTRA_* constants.
        intent.setAction("android.intent.action.SEND")
        intent.putExtra("android.intent.extra.SUBJECT", subject)
        intent.putExtra("android.intent.extra.TEXT", text)
        intent.putExtra("android.intent.extra.HTML_TEXT", htmlText)
        intent.setType("text/plain")
        intent.setFlags(intent.getFlags() or 268435456)
        val controller: ActivityResultController = fragment.getActivityResultController()
        controller.onResult.add(object : EventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result) {
                if (value.args[0] as Boolean) {
                    fragment.onAfterNativePopupClosed2()
                }
            }
        })
        val chooserIntent = Intent.createChooser(intent, title)
        controller.startActivity(fragment, chooserIntent)
    }

    /**
     * Wraps a JPEG send intent carrying subject, stream URI and text in a chooser. The fragment is
     * told before the window opens, and a result listener reports the close when the first result
     * argument is true.
     */
    private fun sendShareIntent(uri: Uri, subject: String, message: String) {
        var intent: Intent = Intent(Intent.ACTION_SEND)
        intent.setType("image/jpeg")
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        val initial = java.util.ArrayList<Intent>()
        val share_prompt = ErrorMessages.get("Share")
        intent = Intent.createChooser(intent, share_prompt)
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toTypedArray())
        logInfo("openSharingScreenshotIntent(), before native-window open")
        fragment.onBeforeNativeWindowOpen2()
        val controller: ActivityResultController = fragment.getActivityResultController()
        controller.onResult.add(object : EventListener<ActivityResultController.Result> {
            override fun onEvent(value: ActivityResultController.Result) {
                if (value.args[0] as Boolean) {
                    fragment.onAfterNativePopupClosed2()
                }
            }
        })
        controller.startActivity(fragment, intent)
    }

    /**
     * Exports only the screenshot file, with no description or short link, and shares it with the
     * subject and message supplied by the caller. It uses the same progress dialog and isSharing
     * bookkeeping as startExport.
     */
    fun shareScreenshot(subject: String, message: String) {
        val task: Task2 = ExportScreenshotFileTask()
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val task = event.getTask() as ExportScreenshotFileTask
                if (task.isCancelled) {
                    return
                }

                val error = task.error
                onTaskFinished(error)
                if (error != null) {
                    return
                }

                val screenshotUri = checkNotNull(task.getUri())
                sendShareIntent(screenshotUri, subject, message)
            }
        }
        startSharing()
        task.start()
        this.task = task
    }

    /**
     * The finish path shared by both exports: it closes the progress dialog, clears isSharing and,
     * on error, shows a short generic toast; on success the caller goes on to build the intent.
     */
    private fun onTaskFinished(e: RsError?) {
        dismissDialog()
        isSharing = false
        if (e != null) {
            Toast.makeText(fragment.activity, ErrorMessages.get("Error"), Toast.LENGTH_SHORT).show()
        }

    }

    private fun buildShareOptions(): Map<String, String> {
        // Insertion order sets the picker order: square, only when supported and in portrait, then
        // screenshot, always, then landscape file, only for picture landscapes. For example,
        // portrait with square support on a picture landscape yields three items.
        val options = java.util.LinkedHashMap<String, String>()
        val orientation = fragment.resources.configuration.orientation
        if (Settings.supportsSquareScreenshot() && orientation == Configuration.ORIENTATION_PORTRAIT) {
            options.put(SQUARE, ErrorMessages.get("Square"))
        }

        options.put(SCREENSHOT, ErrorMessages.get("Screenshot"))
        val weatherController = fragment.getWin().getWeatherController()
        val landscapeInfo = checkNotNull(weatherController.glView.landscapeHost
            .landscape.info)
        if (landscapeInfo.getManifest().getType() == "picture") {
            options.put(FILE, ErrorMessages.get("Landscape file"))
        }

        return options
    }

    /**
     * Runs on the GL thread. It puts the HUD into the current screenshot mode, validates it and
     * draws one frame, then sets mode 0 again so that later frames render normally before the
     * pixels are read.
     */
    private fun captureScreenshot(): Bitmap? {
        val weatherController = fragment.getWin().getWeatherController()
        val hud = weatherController.getHud()
        val view = weatherController.getRenderer()
        hud.setScreenshotMode(screenshotMode)
        hud.validate()
        view.onDrawFrame()
        hud.setScreenshotMode(0)
        if (isCancelled) {
            return null
        }
        val stage = weatherController.glView.stage
        val width = stage.width.toInt()
        val height = stage.height.toInt()
        // In square mode the height equals the width; a 1080x1920 stage therefore captures
        // 1080x1080, starting at coordinates (0,0).
        val bitmap: Bitmap = GlScreenshot.capture(0, 0, width, if (screenshotMode == SQUARE_SCREENSHOT_MODE) width else height)
        if (isCancelled) {
            return null
        } else {
            // Marks the bitmap as opaque before it is JPEG-encoded.
            bitmap.setHasAlpha(false)
            return bitmap
        }
    }

    /**
     * Fits a Firebase short dynamic link request into the Task2 lifecycle. The request is created
     * when the task is constructed, and doStart only attaches a completion listener bound to the
     * activity.
     */
    inner class ShortLinkTask(private val landscapeInfo: LandscapeInfo) : Task2() {
        private val linkTask: Task<ShortDynamicLink>
        var shortLink: String? = null
        private val landscapeId: String

        init {
            this.landscapeId = checkNotNull(this.landscapeInfo.getId())
            this.linkTask = ShareController.createShortLink(this.landscapeId)
        }

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        protected override fun doStart() {
            this.linkTask.addOnCompleteListener(
                this@ShareController.activity, OnCompleteListener { task ->
                    if (this.isCancelled) {
                        return@OnCompleteListener
                    }

                    // A failed Firebase request finishes this subtask with a generic localized
                    // error.
                    if (!task.isSuccessful) {
                        this.errorFinish(RsError("error", ErrorMessages.get("Error")))
                        return@OnCompleteListener
                    }

                    val shortLink: Uri? = task.result?.shortLink
                    if (DebugFlags.isDebug) {
                        val previewLink: Uri? = task.result?.previewLink
                    }

                    // On success the link is kept as a string for finishListener, and done()
                    // signals the parent composite.
                    this.shortLink = shortLink.toString()
                    this.done()
                }
            )
        }
    }

    /**
     * Groups the description, screenshot-file and optional short-link subtasks under one
     * CompositeTask; finishListener reads each child's result once the composite finishes.
     */
    private inner class ExportLocationScreenshotTask(private val landscapeInfo: LandscapeInfo) : CompositeTask() {
        val descriptionTask: DescriptionTask = DescriptionTask()
        val screenshotTask: ExportScreenshotFileTask = ExportScreenshotFileTask()
        var shortLinkTask: ShortLinkTask? = null
            private set

        override fun doInit() {
            add(this.descriptionTask)
            add(this.screenshotTask)
            // The short link is added only when the build's store differs from the excluded one
            // and the landscape id is remote or native; otherwise finishListener falls back to the
            // download URL.
            if (DistributionInfo.store != Store.HUAWEI) {
                val landscapeId = checkNotNull(this.landscapeInfo.getId())
                if (LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)) {
                    val shortLinkTask = ShortLinkTask(this.landscapeInfo)
                    add(shortLinkTask, true)
                    this.shortLinkTask = shortLinkTask
                }

            }
        }

        /**
         * Reads the moment model on the GL thread, then calls done() on the main thread, checking
         * cancellation on both sides of the hop.
         */
        inner class DescriptionTask : Task2() {
            var text: String? = null

            @Suppress("UNUSED_ANONYMOUS_PARAMETER")
            protected override fun doStart() {
                val win = fragment.getWin()
                win.glThreadController.postCallback(object : GlCallback {
                    override fun run() {
                        if (this@DescriptionTask.isCancelled) {
                            return
                        }
                        val model = win.getModel().getMomentModel()
                        this@DescriptionTask.text = buildDescription(model)
                        val thread = AppContext.getInstance().getMainThreadController()
                        thread.post {
                            if (this@DescriptionTask.isCancelled) {
                                return@post
                            }
                            this@DescriptionTask.done()
                        }
                    }
                })
            }

            /**
             * Starts from the location display name. A live moment keeps the name as it is; today
             * and tomorrow use the forecast templates; other days get the weekday and date when
             * the forecast range covers the moment, otherwise ", <month name> <day>" is appended.
             */
            private fun buildDescription(model: MomentModel): String {
                val moment = model.moment
                val location = model.location
                var description = checkNotNull(location.getSentInfo()).displayName
                if (!moment.isLive()) {
                    if (moment.isToday()) {
                        description = ErrorMessages.format("Today in {0} (forecast)", description)
                    } else if (moment.isTomorrow()) {
                        description = ErrorMessages.format("Tomorrow in {0} (forecast)", description)
                    } else {
                        // The date parts come from local time, while the forecast-range check uses
                        // the GMT time.
                        val dateMillis = moment.getLocalTime()
                        val timeMillis = moment.getGmt()
                        val month = TimeUtil.getMonth(dateMillis)
                        val day = TimeUtil.getDayOfMonth(dateMillis)
                        val date = CalendarNames.getMonthNames()[month].toString() + " " + day
                        val forecastInfo = location.locationNotifier.forecast.getFullRange()
                        if (forecastInfo != null && forecastInfo.contains(timeMillis)) {
                            description = ErrorMessages.format(
                                "Weather forecast for {0} in {1}",
                                CalendarNames.getWeekdayNames()[TimeUtil.getDayOfWeek(dateMillis) - 1] + " (" + date + ")", description
                            )
                        } else {
                            description += ", $date"
                        }

                    }

                }

                val momentWeather = model.momentWeather
                // A weather line is added only when there is weather data. A NaN temperature
                // leaves the temperature text empty, and the sky description is appended after ",
                // " only when a sky value exists.
                if (momentWeather.hasData) {
                    val weather = momentWeather.current.temperature
                    var temperatureText = ""
                    if (!weather.isNaN()) {
                        temperatureText = temperatureText + formatValue("temperature", weather, true)
                    }

                    var weatherDescription = if (momentWeather.current.sky.value != null) temperatureText + ", " + formatDescription(momentWeather) else temperatureText
                    // trimIndent drops the blank first and last lines and the shared 16-space
                    // indent, so this appends a single newline followed by the weather text.
                    description += ("\n\n                " + weatherDescription + "\n                ").trimIndent()
                }

                return description
            }

        }
    }

    /**
     * Captures on the thread from getThreadController, then saves on the main thread. uri is set
     * only after the file is written and a URI is obtained.
     */
    private inner class ExportScreenshotFileTask : Task2() {
        private var uri: Uri? = null

        fun getUri(): Uri? {
            return this.uri
        }

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        protected override fun doStart() {
            val threadController: ThreadController = fragment.getWin().getThreadController()
            threadController.execute(object : GlCallback {
                override fun run() {
                    if (this@ExportScreenshotFileTask.isCancelled) {
                        return
                    }
                    val bitmap = captureScreenshot()
                    val mainThread = Threads.getMainThreadController()
                    mainThread.post {
                        if (this@ExportScreenshotFileTask.isCancelled) {
                            return@post
                        }
                        // captureScreenshot returns null only when the controller's isCancelled
                        // flag was set during the capture.
                        saveScreenshotFile(checkNotNull(bitmap))
                    }
                }
            })
        }

        private fun saveScreenshotFile(bitmap: Bitmap) {
            val context: Context = fragment.requireContext()
            // The external cache is preferred; externalCacheDir is null when external storage is
            // unavailable, and the internal cache is used instead.
            var cacheDir: File? = context.externalCacheDir
            if (cacheDir == null) {
                cacheDir = context.cacheDir
            }

            val directory: File = checkNotNull(cacheDir)
            // A fixed file name is used, so each export deletes and replaces the previous
            // screenshot.
            val imageFile = File(directory, "/yowindow_screenshot.jpg")
            if (imageFile.exists()) {
                imageFile.delete()
            }

            // A write failure is logged and finishes the task with an error.
            try {
                compressBitmap(
                    bitmap, Bitmap.CompressFormat.JPEG,
                    100, imageFile.absolutePath
                )
            } catch (t: Exception) {
                Log.error("file save error...\n$t")
                bitmap.recycle()
                this.errorFinish(RsError("error", ErrorMessages.get("Error")))
                return
            }

            bitmap.recycle()
            val freshImageFile = File(imageFile.absolutePath)
            // Below API 24 a file URI is used. From API 24 on, file URIs handed to other apps are
            // rejected, so a FileProvider content URI under the "yo.app.fileprovider" authority is
            // used.
            this.uri = if (Build.VERSION.SDK_INT < 24) {
                Uri.fromFile(freshImageFile)
            } else {
                try {
                    FileProvider.getUriForFile(
                        context,
                        "yo.app.fileprovider",
                        freshImageFile
                    )
                } catch (e: IllegalArgumentException) {
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // provider's configured paths; the path and file state are reported and the
                    // task ends with an error.
                    val debugDetails = String.format(
                        "file=%s,exists=%b,isFile=%b",
                        freshImageFile.absolutePath, freshImageFile.exists(), freshImageFile.isFile()
                    )
                    DebugFlags.report("Unable to share screenshot", debugDetails)
                    this.errorFinish(
                        RsError(
                            "error",
                            ErrorMessages.get("Error")
                        )
                    )
                    return
                }
            }

            // done() runs only after uri is set, so a successful finish callback can rely on
            // getUri() being non-null.
            this.done()
        }

        @Throws(IOException::class)
        private fun compressBitmap(
            bitmap: Bitmap,
            format: Bitmap.CompressFormat,
            quality: Int, path: String
        ) {
            // use closes the stream even if compress throws; an IOException reaches the catch in
            // saveScreenshotFile.
            FileOutputStream(path).use { outputStream ->
                bitmap.compress(format, quality, outputStream)
                outputStream.flush()
            }
        }
    }

    companion object {
        private const val SQUARE_SCREENSHOT_MODE: Int = 2
        private const val FILE: String = "file"
        private const val SCREENSHOT: String = "screenshot"
        private const val SQUARE: String = "square"
        private const val LOG_TAG = "ShareController"
        /**
         * Builds a share intent for the landscape file, using the same FileProvider authority as
         * the screenshot export.
         */
        fun createShareIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
            val imageUri: Uri = LandscapeShareUtil.getLandscapeFileUri(context, landscapeInfo, "yo.app.fileprovider")
            return LandscapeShareUtil.createIntent(imageUri)
        }

        /**
         * Returns a Deferred that yields the short link, or null when the request failed.
         */
        fun launchShortLink(landscapeId: String): Deferred<Uri?> {
            // Completes on the main scope. The Firebase listener runs on the worker pool and wakes
            // the coroutine through a buffered channel.
            return MainScope().async {
                // With capacity 1, trySend from the listener succeeds even if it fires before
                // receive() runs, so the completion is never lost.
                val channel = Channel<Unit>(1)
                val linkTask: Task<ShortDynamicLink> = createShortLink(landscapeId)
                linkTask.addOnCompleteListener(WorkerPool.getExecutor(), OnCompleteListener {
                    channel.trySend(Unit)
                })
                channel.receive()
                var uri: Uri? = null
                try {
                    // Throws when the link task has failed
                    uri = linkTask.result.shortLink
                } catch (e: Exception) {
                    Log.exception(e)
                }
                uri
            }
        }

        fun createShortLink(landscapeId: String): Task<ShortDynamicLink> {
            var landscapeId = landscapeId
            // A native id is turned into LANDSCAPE_BASE_URL + "/" + its short id; any other id is
            // parsed as the link as it is.
            if (LandscapeInfo.isNative(landscapeId)) {
                val parts = NativeLandscapeIds.findShortId(landscapeId)
                landscapeId = LandscapeServer.LANDSCAPE_BASE_URL + "/" + parts
            }
            val link = Uri.parse(landscapeId)
            val config = FirebaseDynamicLinks.getInstance()
            var shortLinkTask = config.createDynamicLink()
                .setLink(link)
                .setDomainUriPrefix("https://share.example")
                // Open links with this app on Android
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder().setMinimumVersion(844)
                        .build()
                )
                // Open links with the iOS app
                .setIosParameters(
                    DynamicLink.IosParameters.Builder(
                        "com.example.app"
                    ).build()
                )
                .buildShortDynamicLink(2)
            return shortLinkTask
        }

        fun createExportTask(landscapeInfo: LandscapeInfo): LandscapeShareTask {
            return LandscapeShareTask(landscapeInfo)
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onShareOptionSelected(ids: Array<String>, isLocal: Boolean, b3: ShareController, landscapeInfo: LandscapeInfo, orientation: Int, di: DialogInterface, i: Int) {
            val option = ids[i]
            if (FILE == option) {
                if (isLocal) {
                    b3.showProgressDialog()
                    val task: LandscapeShareTask = createExportTask(landscapeInfo)
                    task.onFinishSignal.add { onFileReady(b3, task, it) }
                    task.start()
                } else {
                    b3.shareLandscapeLink(landscapeInfo)
                }

            } else if (SQUARE == option) {
                b3.screenshotMode = 1
                if (Settings.supportsSquareScreenshot() && orientation == Configuration.ORIENTATION_PORTRAIT) {
                    b3.screenshotMode = SQUARE_SCREENSHOT_MODE
                }

                b3.startExport()
            } else if (SCREENSHOT == option) {
                b3.screenshotMode = 1
                b3.startExport()
            }

        }

        @Suppress("UNUSED_PARAMETER")
        private fun onFileReady(
            b3: ShareController,
            task: LandscapeShareTask,
            event: TaskEvent
        ) {
            b3.dismissDialog()
            val intent: Intent = task.getShareIntent() ?: return
            b3.shareLandscapeFile(intent)
        }
    }
}
