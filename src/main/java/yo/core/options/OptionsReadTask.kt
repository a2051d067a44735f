package yo.core.options

import app.json.JsonDiskLoadTask
import kotlinx.serialization.json.JsonObject

/**
 * Reads the options file; once its json is read (json, null for no file), a subclass adds the
 * tasks it decides on in onJsonLoaded().
 */
abstract class OptionsReadTask : JsonDiskLoadTask(Options2.rootOptions.path) {
    override fun onJsonLoaded(json: JsonObject?) {
        onJsonLoaded()
    }

    protected open fun onJsonLoaded() {
    }
}
