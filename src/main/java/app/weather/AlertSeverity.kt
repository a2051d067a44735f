package app.weather

/**
 * Weather alert severities, lowest first, and the alert icons the app has.
 */
object AlertSeverity {
    private val LEVELS = listOf("unknown", "minor", "moderate", "severe", "extreme")
    private val ICONS = setOf("mist", "wind", "flood")

    fun severityLevels(): List<String> = LEVELS

    fun iconNames(): Set<String> = ICONS

    fun isKnown(severity: String): Boolean = severity in LEVELS

    /** Orders by rank: negative when a is less severe than b. */
    fun compare(a: String, b: String): Int = LEVELS.indexOf(a).compareTo(LEVELS.indexOf(b))

    /** The icon shown for an alert with no icon of its own. */
    fun defaultIcon(severity: String): String = "alert_outline"
}
