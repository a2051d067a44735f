package random

import kotlin.random.Random

/**
 * A die of its own, seeded with [seed]: [roll] draws from it alone, so other draws do not shift
 * its sequence.
 */
class Dice(seed: Int) {
    private val random = Random(seed)

    /** One of [sides] faces, 0 to sides - 1. */
    fun roll(sides: Int): Int = random.nextInt(sides)
}
