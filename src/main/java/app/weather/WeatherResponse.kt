package app.weather

import app.json.JsonHelper
import app.locale.ErrorMessages
import kotlinx.serialization.json.JsonObject
import net.HttpGetTextTask
import rs.core.RsError

/**
 * Downloads the weather for a request from the url; json is the answer once it has succeeded.
 */
class WeatherResponse(@get:JvmName("requestValue") val request: WeatherRequest, url: String) : HttpGetTextTask(url) {
    @get:JvmName("jsonValue")
    var json: JsonObject? = null
        private set

    fun getRequest(): WeatherRequest = request

    fun getJson(): JsonObject? = json

    override fun doRun() {
        super.doRun()
        val text = text ?: return
        json = try {
            JsonHelper.parse(text) as? JsonObject
        } catch (e: IllegalArgumentException) {
            null
        } ?: return errorFinish(RsError("loadError", ErrorMessages.getString("Error"), "not a JSON object, url=$url"))
    }
}
