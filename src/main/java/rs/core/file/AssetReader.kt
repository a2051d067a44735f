package rs.core.file

import app.core.AppContext
import app.json.JsonStreams
import kotlinx.serialization.json.JsonObject
import java.io.IOException

/**
 * Reads files of the app's assets.
 */
object AssetReader {
    /** The asset's JSON object; null when it holds no JSON object. */
    @Throws(IOException::class)
    fun readJsonObject(path: String): JsonObject? =
        AppContext.getContext().assets.open(path).use { JsonStreams.readJson(it) } as? JsonObject
}
