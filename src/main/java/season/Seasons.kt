package season

/**
 * The landscape seasons; "naked" is the leafless time between autumn and winter, and after it.
 */
object Seasons {
    @JvmField
    val all: List<String> = listOf("spring", "summer", "autumn", "naked", "winter")
}
