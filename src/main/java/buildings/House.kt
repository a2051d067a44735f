package buildings

import parts.SpritePart

/**
 * A house sprite whose [windows] (sprite names) light up at night.
 */
class House(name: String, distance: Float) : SpritePart(name, distance) {
    val windows: MutableList<String> = ArrayList()
}
