package app.weather.settings

/**
 * A weather settings row that opens a screen: [id] tells which, [summary] shows its choice.
 */
class SummaryItem(val isVisible: Boolean, val id: Int = -1, val title: String? = null) {
    var summary: String? = null
}
