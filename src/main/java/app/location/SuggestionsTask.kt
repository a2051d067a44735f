/*
 * Downloads a JSON array for the search query from the URL built by LandscapeOpenTask.buildUrl.
 * When the task finishes successfully, doFinish turns each array element into a Suggestion and
 * stores the result in suggestions.
 */
package app.location

import app.core.DebugFlags
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import app.json.JsonDownloadTask
import app.json.JsonHelper
import app.logging.AppLogger
import rs.core.p
import app.landscape.LandscapeOpenTask
import rs.core.task.TaskEvent

class SuggestionsTask(private val query: String) : JsonDownloadTask(LandscapeOpenTask.buildUrl(query)) {

    /**
     * Stays null when the download failed or the response was not a JSON array; otherwise holds
     * the parsed items in response order.
     */
    var suggestions: Array<Suggestion>? = null
        private set

    class Suggestion(
        val geonameId: String,
        val value: String,
        private val name: String) {

        var featureCode: String? = null
    }

    override fun doFinish(e: TaskEvent) {
        if (!isSuccess) return

        val element = element as? JsonArray
        if (element == null) {
            AppLogger.addContext("debugData", lastText)
            AppLogger.addContext("url", url)
            AppLogger.reportException(IllegalStateException("Not JsonArray"))
            return
        }

        // search complete
        p("onSuggestionsLoadFinish: size=" + element.size)
        var list = ArrayList<Suggestion>()
        for (i in element.indices) {
            try {
                val jo = element[i] as JsonObject
                // Elements without a geoname_id are skipped, while a missing value or name becomes
                // "?".
                val id = JsonHelper.getString(jo, "geoname_id") ?: continue
                val value = JsonHelper.getString(jo, "value") ?: "?"
                val fcode = JsonHelper.getString(jo, "feature_code")
                val name = JsonHelper.getString(jo, "name") ?: "?"

                val s = Suggestion(id, value, name)
                s.featureCode = fcode
                list.add(s)
            } catch (t: Exception) {
                // In debug builds a malformed element throws with the URL attached; otherwise
                // parsing stops there and keeps the suggestions read so far.
                if (DebugFlags.isDebug) throw IllegalStateException("searchUrl=" + url, t) else break
            }
        }
        suggestions = list.toTypedArray()
    }



}
