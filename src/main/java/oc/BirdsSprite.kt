package oc

import parts.SpritePart

/**
 * A flock of [species] birds flying at [altitude] (or between [topY] and [bottomY]), [distance] away,
 * on the layer [layerName].
 */
class BirdsSprite(distance: Float, name: String, layerName: String) : SpritePart(name, distance) {
    var species = "crow"
    var altitude = 0f
        private set

    init {
        setLayerName(layerName)
    }

    /** The band the birds fly in: from [topY] down to [bottomY]. */
    var topY = 0f
        private set
    var bottomY = 0f
        private set

    fun setAltitude(value: Float) {
        altitude = value
    }

    fun setTopY(value: Float) {
        topY = value
    }

    fun setBottomY(value: Float) {
        bottomY = value
    }
}
