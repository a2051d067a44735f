package app.effects

import landscape.LandscapePart
import water.WaterLayer

/**
 * The fish and ships on the ocean's [waterLayer]: the sound track of the moment ([track]) says
 * which ship passes; [reset] takes them all away, and a screenshot shows the sea without them.
 */
class LifeLayer(val waterLayer: WaterLayer) : LandscapePart("life") {
    var track: String? = null
        private set
    var isScreenshot = false
        private set

    fun reset() {
        track = null
        isScreenshot = false
    }

    fun playTrack(trackId: String) {
        track = trackId
    }

    fun prepareScreenshot() {
        isScreenshot = true
    }
}
