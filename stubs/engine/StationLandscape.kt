package station

import landscape.LandscapeContent
import landscape.LandscapePart

/**
 * STAND-IN for the station landscape (an engine scene, not written here): a landscape with its
 * station part, whose intro is the landscape's "intro" animation. Nothing makes one yet.
 */
open class StationLandscape : LandscapeContent() {
    private val stationPart = StationPart(this)

    fun getStationPart(): StationPart = stationPart

    class StationPart(private val station: StationLandscape) : LandscapePart("station") {
        fun playIntro() = station.playAnimation("intro")
    }
}
