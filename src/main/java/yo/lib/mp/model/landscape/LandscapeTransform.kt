package yo.lib.mp.model.landscape

import math.Vector2

/**
 * How a landscape view is placed on the screen: its [scale] and its [pan] (the view's top left
 * corner, in screen pixels).
 */
class LandscapeTransform {
    var scale = 1f
    val pan = Vector2(0f, 0f)
}
