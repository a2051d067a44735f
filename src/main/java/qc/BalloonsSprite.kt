package qc

import parts.SpritePart

/**
 * Balloons [name] flying at [flightHeight] above the land, on the layer [layerName].
 */
class BalloonsSprite(name: String, layerName: String) : SpritePart(name, Float.NaN) {
    var flightHeight = 0f
        private set

    init {
        setLayerName(layerName)
    }

    fun setFlightHeight(value: Float) {
        flightHeight = value
    }
}
