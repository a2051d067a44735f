package app.theme

/**
 * Colours the app tints its icons with.
 */
object IconTints {
    @JvmField
    val primary: Int = 0xFF1E88E5.toInt()
}
