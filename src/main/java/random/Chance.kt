package random

import kotlin.random.Random

/**
 * A one-in-[n] chance: each [roll] comes up true with probability 1/[n] (always for 1).
 */
class Chance(private val n: Int, private val random: Random = Random.Default) {
    fun roll(): Boolean = random.nextInt(n) == 0
}
