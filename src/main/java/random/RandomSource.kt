package random

import kotlin.random.Random

/**
 * The app's source of random numbers.
 */
object RandomSource {
    /** A number in 0 (inclusive) .. 1 (exclusive). */
    @JvmStatic
    fun nextDouble(): Double = Random.nextDouble()

    @JvmStatic
    fun nextFloat(): Float = Random.nextFloat()
}
