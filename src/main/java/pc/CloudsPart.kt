package pc

import i5.FloatRange
import landscape.LandscapePart

/**
 * The landscape's clouds, drawn between the heights [heightRange] and the distances [distanceRange].
 */
class CloudsPart : LandscapePart("clouds") {
    var heightRange = FloatRange(0f, 0f)
    var distanceRange = FloatRange(0f, 0f)
}
