package report

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.HttpTasks
import server.RequestUrlConfig

/**
 * Sends a user's weather report to the app's server ("weather_report" on the session's server)
 * as a JSON object; the result callback gets whether the server took it.
 */
class WeatherReportSender {
    private var onResult: ((Boolean) -> Unit)? = null

    fun setOnResult(callback: (Boolean) -> Unit) {
        onResult = callback
    }

    fun send(params: Map<String, String>): Request {
        val body = JsonObject(params.mapValues { JsonPrimitive(it.value) }).toString()
        val task = HttpTasks.postText(RequestUrlConfig.serverUrl + "weather_report", body)
        val request = Request(task)
        task.onFinishSignal.add {
            if (!task.isCancelled) onResult?.invoke(task.isSuccess)
        }
        task.start()
        return request
    }

    class Request(private val task: net.HttpPostTextTask) {
        fun cancel() {
            if (task.isRunning) task.cancel()
        }
    }
}
