package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement

/**
 * A landscape view's parallax map (its "parallaxMap" JSON), kept as read.
 */
class ParallaxInfo {
    var json: JsonElement? = null
        private set

    fun readJson(element: JsonElement) {
        json = element
    }
}
