package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonObject

/**
 * What the radar server offers (layers, times), as loaded at [timestamp].
 */
class Capabilities(val json: JsonObject, val timestamp: Long)
