package locale

import app.core.AppContext
import app.json.JsonStreams
import app.locale.ErrorMessages
import jsonutil.JsonObjects
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Loads a locale's strings by its id, and makes a loaded locale the app's own.
 */
object LocaleManager {
    class LocaleData(val id: String, val strings: Map<String, String>) {
        /** The unit system the locale shows ("metric"); null when it gives none. */
        var unitSystem: String? = null

        /** The string of [key]; a missing key stands for itself. */
        fun getString(key: String): String = strings[key] ?: key
    }

    /** The strings of the raw resource "locale_<id>"; none when the app has no such resource. */
    fun loadLocale(id: String): LocaleData {
        val resources = AppContext.getContext().resources
        val resId = resources.getIdentifier("locale_$id", "raw", AppContext.getContext().packageName)
        val json = if (resId == 0) null else resources.openRawResource(resId).use { JsonStreams.readJson(it) } as? JsonObject
        val strings = LinkedHashMap<String, String>()
        json?.forEach { (key, value) -> strings[key] = JsonObjects.toJsonPrimitive(value).content }
        return LocaleData(id, strings)
    }

    /** The app's strings become the locale's. */
    fun setLocale(data: LocaleData) {
        ErrorMessages.loadTranslations(data.id, JsonObject(data.strings.mapValues { JsonPrimitive(it.value) }))
        ErrorMessages.sourceLocaleId = data.id
        ErrorMessages.setLocaleId(data.id)
    }
}
