/*
 * Holds one server reply about a sky mask inference task: the estimated wait, the file and task
 * IDs, an optional error code and a status string. parseJson builds it from the reply JSON and
 * returns null when a required ID is missing.
 */
package yo.lib.mp.model.server.ml

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement

class SkyMaskInferenceTaskStatus(
    /**
     * Estimated in milliseconds.
     */
    val processingTime: Long,
    /**
     * Task details: file and task IDs.
     */
    val taskParams: InferenceTaskParams,
    /**
     * Optional error code, e.g. sky_not_found.
     */
    val errorCode: String?,
    status: String?
) {
    /**
     * Result status, e.g. 'failed'.
     */
    val status: String?

    init {
        this.status = status
    }

    override fun toString(): String {
        return "time=" + processingTime + ", " + taskParams + ", e=" + errorCode + ", s=" + status
    }

    companion object {
        const val ERROR_SKY_NOT_FOUND: String = "sky_not_found"

        /**
         * Missing estimates default to 1000 ms; a missing file_id, or a task_id that is absent or
         * equal to -1, gives null. For example, {"file_id":"a","task_id":7} gives a wait of 1000
         * ms with a null status.
         */
        fun parseJson(json: JsonElement): SkyMaskInferenceTaskStatus? {
            val processingTime = JsonHelper.getLong(json, "estimated_processing_time_in_milliseconds", 1000.toLong())
            val fileId = JsonHelper.getString(json, "file_id") ?: return null
            val taskId = JsonHelper.getLong(json, "task_id", -1)
            if (taskId == -1L) return null
            val status = JsonHelper.getString(json, "status")
            val errorCode = JsonHelper.getString(json, "error_code")
            return SkyMaskInferenceTaskStatus(
                processingTime = processingTime,
                taskParams = InferenceTaskParams(fileId = fileId, taskId = taskId),
                status = status,
                errorCode = errorCode
            )
        }
    }
}
