package app.menu

/**
 * A row of the main screen's overflow menu. [viewType]: 0 item, 1 separator, 3 "buy unlimited"
 * item (with the ad mark), 4 item with its own colours.
 */
class OverflowMenuItem @JvmOverloads constructor(
    @JvmField val id: String,
    @JvmField val title: String?,
    @JvmField val viewType: Int = 0
) {
    @JvmField
    var summary: String? = null

    @JvmField
    var imageName: String? = null

    @JvmField
    var emoji: String? = null

    @JvmField
    var bold = false

    /** The icon keeps its own colours (no primary tint). */
    @JvmField
    var skipTint = false

    /** ARGB colours; -1 leaves the row's own. */
    var backgroundColor: Long = -1L
    var textColor: Long = -1L
}
