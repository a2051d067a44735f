/*
 * Runs a server-side sky mask inference as a composite of child tasks, starting either by
 * uploading a photo or, when given existing task params, by going straight to the mask download.
 * Each upload or download reply is either an image, which is stored in maskByteArray as the mask,
 * or a JSON status, which schedules a WaitTask and then another download attempt.
 * inferenceTaskStatus carries the server's file and task IDs from each status reply into the next
 * download URL. When the task finishes and both remote IDs came back in the upload headers, a
 * separate "done" request is sent to the server.
 */
package yo.lib.mp.model.server.ml

import app.core.AppContext
import server.RequestUrlConfig
import app.locale.ErrorMessages
import app.json.JsonHelper
import app.core.LocationIdResolver
import net.DataProcessor
import net.DownloadTask
import net.HttpTasks
import net.MultipartFormUploadTask
import analytics.Analytics
import rs.core.RsError
import rs.core.severe
import rs.core.v
import rs.core.event.Event
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WaitTask

class SkyMaskInferenceServerTask() : CompositeTask() {
    private var photoBytes: ByteArray? = null
    private var taskParams: InferenceTaskParams? = null
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set
    private var taskStarTime: Long = 0
    /**
     * Counts JSON status replies to mask downloads only, not to the upload, and handleTaskStatus
     * compares it with the limit of 5.
     */
    private var maskDownloadWaitResponseCount = 0
    private var waitTask: Task2? = null
    private var downloadTask: DownloadTask? = null

    var maskByteArray: ByteArray? = null
        private set

    // Debug flag: asks the server to queue the request
    private var testDelayOneTime = false
    /**
     * Starts at 0; while it is nonzero, each mask download is forced to fail and the counter goes
     * down by one.
     */
    private var testMaskDownloadErrorCounter = 0

    /**
     * Set from the upload response headers, and doFinish needs both of them to send the done
     * request.
     */
    var remoteFileId: String? = null
    var remoteTaskId: String? = null

    /**
     * Only this constructor sets the task name.
     */
    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes
        taskParams = null
        name = "SkyMaskInferenceServerTask"
    }

    constructor(taskParams: InferenceTaskParams) : this() {
        this.photoBytes = null
        this.taskParams = taskParams
    }

    /**
     * Builds the done URL from the remote IDs and the client id; a null ID would appear as the
     * text "null" in the path, so doFinish checks both first.
     */
    private fun createDoneTask(): Task2 {
        val taskId = remoteTaskId
        val fileId = remoteFileId
        val url = RequestUrlConfig.getBaseUrl() + "ml." + LocationIdResolver.getDomain() + "/q_sky_mask/$taskId/$fileId/done?cid=${RequestUrlConfig.getClientId()}"
        return HttpTasks.createTask(url, "")

    }

    /**
     * A null result means the processor got JSON it could not parse; a status means the mask is
     * not ready yet, and a reply with neither a mask nor a status is also treated as a download
     * error.
     */
    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        v("SkyMaskInferenceServerTask", "handleDownloadMaskResult: $result")
        if (result == null) {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }
        val taskStatus = result.taskStatus
        if (taskStatus != null) {
            // The counter goes up before the check, so the sixth status reply in a row is the
            // first to exceed the limit: counts 1 to 5 wait again, and 6 fails.
            maskDownloadWaitResponseCount++
            handleTaskStatus(taskStatus)
            return
        }

        val bytes = result.maskBytes
        if (bytes != null) {
            maskByteArray = bytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        }
        errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
    }

    private fun handleTaskStatus(status: SkyMaskInferenceTaskStatus) {
        AppContext.getTaskManager().clear()

        val requestThreshold = 5
        v("SkyMaskInferenceServerTask", "handleTaskStatus: status=$status, requestCount=$maskDownloadWaitResponseCount")
        // A "failed" status is checked before the retry limit, so the server's error code reaches
        // the error.
        if (status.status == "failed") {
            errorFinish(RsError(ID_INFERENCE_ERROR, status.errorCode, null))
            return
        }
        if (maskDownloadWaitResponseCount > requestThreshold) {
            InferenceAnalytics.logServerInferenceError("coupons_$requestThreshold")
            errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }
        // Replacing the status also replaces the task params that the next download URL is built
        // from.
        inferenceTaskStatus = status
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(status.processingTime)
        submitWaitTask(status.processingTime)
    }

    /**
     * Handles the reply to the upload; unlike the download path, a status here does not add to the
     * retry counter.
     */
    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        v("SkyMaskInferenceServerTask", "handleUploadPhotoResult: $result")

        val bytes = result.maskBytes
        if (bytes != null) {
            this.maskByteArray = bytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        }
        if (isCancelled) return
        val status = result.taskStatus?: return
        inferenceTaskStatus = status
        if (status.status == "failed") {
            errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, status.errorCode, null))
            return
        }
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(status.processingTime)
        submitWaitTask(status.processingTime)
    }

    private fun onUploadPhotoError(task: MultipartFormUploadTask) {
        val error = checkNotNull(task.error)
        v("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n$error")
        errorFinishThreadSafe(error)
    }

    private fun onWaitTaskFinish() {
        v("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        if (isCancelled ) return

        submitDownloadMaskTask()
    }

    /**
     * This needs inferenceTaskStatus to be set beforehand, either by doInit or by an earlier
     * status reply, because the URL path is built from its task and file IDs.
     */
    private fun submitDownloadMaskTask() {
        v("SkyMaskInferenceServerTask", "submitDownloadMaskTask")
        val taskParams = this.inferenceTaskStatus?.taskParams
        if (taskParams == null) {
            throw IllegalStateException("Required value was null.")
        }
        val url = RequestUrlConfig.getBaseUrl() + "ml." + LocationIdResolver.getDomain() + "/q_sky_mask/${taskParams.taskId}/${taskParams.fileId}"

        val downloadTask: DownloadTask = HttpTasks.createDownloadTask(url)
        this.downloadTask = downloadTask
        downloadTask.setUserCanRetryAfterError(true)
        val dataProcessor = MaskDownloadProcessor(downloadTask)
        downloadTask.setDataProcessor(dataProcessor)
        // This only logs analytics on error; the finish callback reads the processor result only
        // after a successful download.
        fun onDownloadError(e: Event) {
            InferenceAnalytics.logServerInferenceError("downloadMask")
        }
        downloadTask.onErrorSignal.subscribe(::onDownloadError)
        downloadTask.setOnFinishCallbackFun {
            downloadTask.onErrorSignal.remove(::onDownloadError)
            if (downloadTask.isSuccess) {
                handleDownloadMaskResult(dataProcessor.result)
            }
        }
        add(downloadTask)
        // Test hook that fails the download right after it is added.
        if (testMaskDownloadErrorCounter != 0) {
            severe("Test finish download task with error")
            testMaskDownloadErrorCounter--
            downloadTask.errorFinish(RsError("error", "Test error"))
        }
    }

    /**
     * Uploads the photo as a multipart form with both blur fields set to "1"; the server answers
     * with either the finished mask image or a JSON status.
     */
    private fun submitUploadPhotoTask() {
        v("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")
        Analytics.logEvent("server_sky_inference_upload", null)

        var url = RequestUrlConfig.getBaseUrl() + "ml." + LocationIdResolver.getDomain() + "/q_sky_mask?cid=${RequestUrlConfig.getClientId()}"
        // Debug switch that asks the server to queue the request.
        if (testDelayOneTime) {
            url += "&queued=1"
        }
        val task = HttpTasks.createUploadTask(url)
        task.setUserCanRetryAfterError(true)
        val formFields: MutableMap<String, Any> = task.formFields
        formFields.put("k_blur", "1")
        formFields.put("s_blur", "1")
        formFields.put("file", MultipartFormUploadTask.FilePart("photo.jpg", "image/jpeg", checkNotNull(photoBytes)))
        fun onUploadError(e: Event) {
            severe("UploadError, error...\n" + task.error)
        }
        task.onErrorSignal.subscribe(::onUploadError)
        task.setOnFinishCallbackFun {
            InferenceAnalytics.logInferenceExecutionTime("photo upload", AppContext.now() - task.startMs)
            task.onErrorSignal.remove(::onUploadError)
            if (task.isCancelled) return@setOnFinishCallbackFun
            // The IDs are read before the body is checked, so doFinish can send the done request
            // even when the upload reply carries no data.
            remoteTaskId = task.headers?.get(KEY_HEADER_TASK_ID)
            remoteFileId = task.headers?.get(KEY_HEADER_FILE_ID)
            val byteArray = task.responseData
            // A missing body together with an error finishes this task with that error; a missing
            // body without an error throws.
            if (byteArray == null) {
                if (task.error == null) throw IllegalStateException("Required value was null.")
                onUploadPhotoError(task)
                return@setOnFinishCallbackFun
            }
            var result: DownloadMaskResult
            val contentType = task.contentType
            // An image content type means the inference finished during the upload request, so the
            // mask arrives directly.
            if (contentType != null && contentType.contains("image")) {
                InferenceAnalytics.logInferenceExecutionTime("mask download", AppContext.now() - task.startMs)
                // The server's processing time header is logged only when it parses as a number;
                // otherwise return@let skips it.
                task.responseHeaders["X-Task-Processing-Time"]?.let { InferenceAnalytics.logInferenceExecutionTime("inference", it.toLongOrNull() ?: return@let) }
                result = DownloadMaskResult()
                result.maskBytes = byteArray
                handleUploadPhotoResult(result)
                return@setOnFinishCallbackFun
            }
            // Any content type other than image or JSON throws.
            if (contentType == null || !contentType.contains("json")) {
                throw IllegalStateException("Unexpected response type=" + contentType)
            }

            val json = JsonHelper.parseJson(byteArray.decodeToString())
            val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
            if (taskStatus == null) {
                InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                errorFinish(RsError("error", ErrorMessages.getMessage("Error")))
                return@setOnFinishCallbackFun
            }
            result = DownloadMaskResult()
            result.taskStatus = taskStatus
            handleUploadPhotoResult(result)
        }
        add(task)
    }

    /**
     * dt is the server's estimate in milliseconds and is capped at 60000; for example, an estimate
     * of 90000 is logged as 90000 but only 60000 is waited.
     */
    private fun submitWaitTask(dt: Long) {
        v("SkyMaskInferenceServerTask", "submitWaitTask: " + dt + " (" + dt / 1000 + " sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", dt)
        val task = WaitTask(dt.coerceAtMost(60 * 1000L))
        task.onFinishSignal.subscribeOnce { onWaitTaskFinish() }
        waitTask = task
        add(task)
    }

    /**
     * Logs the time since doInit; the done request is started on its own rather than added as a
     * child, so it runs after this task has finished.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        InferenceAnalytics.logInferenceExecutionTime("total", AppContext.now() - taskStarTime)
        if (remoteTaskId != null && remoteFileId != null) {
            createDoneTask().start()
        }
    }

    /**
     * With no photo, a placeholder status (processing time 1) wraps the given params so that
     * submitDownloadMaskTask can read them; with neither a photo nor params, it throws.
     */
    override fun doInit() {
        taskStarTime = AppContext.now()
        if (photoBytes != null) {
            submitUploadPhotoTask()
        } else if (taskParams == null) {
            throw Error("Not implemented")
        } else {
            inferenceTaskStatus = SkyMaskInferenceTaskStatus(1, checkNotNull(taskParams), null, null)
            submitDownloadMaskTask()
        }
    }
    /**
     * Sorts the downloaded bytes by content type into a mask or a status, and leaves the result
     * null when the JSON does not parse.
     */
    private class MaskDownloadProcessor(val task: DownloadTask) : DataProcessor() {
        var result: DownloadMaskResult? = null

        override fun process(data: ByteArray) {
            val responseType = task.contentType
            val responseHeaders = task.headers
            if (responseType == null) throw IllegalStateException("Required value was null.")
            if (responseHeaders == null) throw IllegalStateException("Required value was null.")

            if (responseType.contains("image")) {
                responseHeaders["X-Task-Processing-Time"]?.toLongOrNull()?.let {
                    InferenceAnalytics.logInferenceExecutionTime("inference", it)
                }
                val result = DownloadMaskResult()
                result.maskBytes = data
                this.result = result
                return
            } else if (responseType.contains("json")) {
                val json = JsonHelper.parseJson(data.decodeToString())
                val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
                if (taskStatus == null) {
                    InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                    return
                }
                val result = DownloadMaskResult()
                result.taskStatus = taskStatus
                this.result = result
                return
            } else {
                throw IllegalStateException("Unexpected data type: $responseType")
            }
        }
    }

    companion object {
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"
        const val ID_INFERENCE_ERROR = "inferenceError"
        /**
         * Response header names that carry the remote task and file IDs read after the upload.
         */
        const val KEY_HEADER_TASK_ID = "X-Task-ID"
        const val KEY_HEADER_FILE_ID = "X-File-ID"
    }
}
