package app.scene

/**
 * The distances of the village's hills, nearest first: hill1, hill2, and so on.
 */
object HillHeights {
    fun distances(): List<Float> = listOf(1300f, 1600f, 2000f, 2400f)
}
