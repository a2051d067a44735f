/*
 * Runs two lookups in turn as subtasks of one composite task: an HTTP text fetch from the
 * IP-location service, then, once that fetch succeeds with readable coordinates, a location-info
 * load for that point whose result is kept in locationInfo.
 */
package app.location

import app.json.JsonHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import net.HttpTasks
import rs.core.RsError
import rs.core.task.CompositeTask
import rs.core.task.Task2
import server.RequestUrlConfig

/**
 * Finds where the device is from its internet address: the IP-location service gives the
 * coordinates, then the location server gives the place there ([locationInfo]).
 */
class IpDetectTask : CompositeTask() {
    var locationInfo: LocationInfo? = null
        private set

    init {
        name = "IpDetectTask"
    }

    override fun doInit() {
        // The second subtask is added only from this callback, so it is never started unless the
        // text fetch succeeded.
        val textTask = HttpTasks.getText(RequestUrlConfig.ipLocationUrl)
        textTask.onFinishCallback = Task2.FinishCallback {
            if (textTask.isSuccess) onIpLocation(checkNotNull(textTask.text))
        }
        add(textTask)
    }

    private fun onIpLocation(text: String) {
        // Text that fails to parse, or JSON that is not an object, becomes an empty object and
        // goes through the same coordinate check below.
        val json = try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (e: IllegalArgumentException) {
            null
        } ?: JsonObject(emptyMap())
        val lat = JsonHelper.getDouble(json, "latitude")
        val lon = JsonHelper.getDouble(json, "longitude")
        if (lat.isNaN() || lon.isNaN()) {
            errorFinish(RsError("error", "IP location unknown"))
            return
        }
        val request = ServerLocationInfoRequest(lat.toFloat(), lon.toFloat())
        request.clientItem = "ip"
        val task = LocationInfoLoadTask(request)
        // A failed load leaves locationInfo null.
        task.onFinishCallback = Task2.FinishCallback {
            if (task.isSuccess) locationInfo = task.locationInfo
        }
        add(task)
    }
}
