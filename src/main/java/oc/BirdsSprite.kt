package oc

import parts.SpritePart

/**
 * A flock of [species] birds flying at [altitude], [distance] away, on the layer [layerName].
 */
class BirdsSprite(distance: Float, name: String, layerName: String) : SpritePart(name, distance) {
    var species = "crow"
    var altitude = 0f
        private set

    init {
        setLayerName(layerName)
    }

    fun setAltitude(value: Float) {
        altitude = value
    }
}
