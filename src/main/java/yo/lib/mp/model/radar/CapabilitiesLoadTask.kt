/*
 * Runs one HTTP text request for the capabilities URL as a composite task. On finish, the response
 * is parsed, and a JSON object is kept with the current time as the result. The authentication
 * data of this result is always null.
 */
package yo.lib.mp.model.radar

import app.core.AppContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import net.HttpTasks
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent

/**
 * Loads the radar server's capabilities for the network and content provider.
 */
class CapabilitiesLoadTask(baseUrl: String, network: String, provider: String) : CompositeTask() {
    class Result(val authenticationData: AuthenticationData?, val capabilities: Capabilities?)

    var result: Result? = null
        private set

    /**
     * Network and provider go as request params; the request becomes a child of this task only in
     * doInit.
     */
    private val request = HttpTasks.getText(RadarServer.buildCapabilitiesUrl(baseUrl)).apply {
        setParams(mapOf("network" to network, "provider" to provider))
        setOwnerName("YoRadar")
    }

    override fun doInit() {
        add(request)
    }

    override fun doFinish(e: TaskEvent) {
        val text = request.text ?: return
        // Missing text, text that does not parse, or a root that is not an object leaves result
        // null.
        val json = (try { Json.parseToJsonElement(text) } catch (ex: SerializationException) { null }) as? JsonObject ?: return
        result = Result(null, Capabilities(json, AppContext.now()))
    }
}
