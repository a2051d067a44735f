package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement

/**
 * A landscape view's water (its "water" JSON), kept as read.
 */
class WaterConfig {
    var json: JsonElement? = null
        private set

    fun readJson(element: JsonElement) {
        json = element
    }
}
