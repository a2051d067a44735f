package random

import kotlin.random.Random

/**
 * Makes the village's seeded random sources and draws from them.
 */
object RandomFactory {
    fun create(seed: Long): Random = Random(seed)

    /** A number in [range], both ends included. */
    fun nextInt(random: Random, range: IntRange): Int = random.nextInt(range.first, range.last + 1)
}
