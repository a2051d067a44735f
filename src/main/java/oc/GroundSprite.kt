package oc

import parts.SpritePart

/**
 * The ground sprite [name], stretching from [distance] to [depth] away; a [snowCovered] ground
 * turns white under snow.
 */
class GroundSprite(name: String, distance: Float, depth: Float) : SpritePart(name, distance) {
    var snowCovered = false

    init {
        setDepth(depth)
    }
}
