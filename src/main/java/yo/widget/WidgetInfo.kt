package yo.widget

/** One home-screen widget: its id, the location it shows and its kind (the VIEW_TYPE_ values). */
class WidgetInfo(val id: Int, var locationId: String, val viewType: Int) {
    /** The forecast day the widget shows (0 for today). */
    var state = 0

    companion object {
        const val VIEW_TYPE_CLOCK_SMALL = 1
        const val VIEW_TYPE_FORECAST = 2
    }
}
