/*
 * Builds the hills row from HillHeights.distances(): the first two entries get their own landscape
 * parts, and each later entry becomes a seasonal SimpleSprite named hillN, lit at its own
 * distance.
 */
package app.scene

class HillsRow : landscape.LandscapePart("hills") {
    init {
        for ((index, distance) in HillHeights.distances().withIndex()) {
            val name = "hill" + (index + 1)
            if (name == "hill1") {
                add(Hill1Landscape(distance))
            } else if (name == "hill2") {
                add(Hill2Landscape(distance))
            } else {
                val currHill = oc.SimpleSprite(name, distance)
                currHill.setLightDistance(distance)
                currHill.seasonal = true
                add(currHill)
            }
        }
    }
}
