package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement

/**
 * A landscape view's depth map (its "depthMap" JSON), kept as read.
 */
class DepthInfo {
    var json: JsonElement? = null
        private set

    fun readJson(element: JsonElement) {
        json = element
    }
}
