package yc

import parts.SpritePart

/**
 * The new-year tree [name] at scene point ([y], [z]), [distance] away, on the layer [layerName];
 * [brightness] is the glow of its lights.
 */
class NewYearTreeSprite(distance: Float, name: String, layerName: String) : SpritePart(name, distance) {
    var y = 0f
    var z = 0f
    var brightness = 0f

    init {
        setLayerName(layerName)
    }
}
