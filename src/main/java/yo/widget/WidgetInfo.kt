package yo.widget

/** One home-screen widget: its id, the location it shows and its kind (the VIEW_TYPE_ values). */
class WidgetInfo(val id: Int, var locationId: String, val viewType: Int) {
    constructor(id: Int, viewType: Int, locationId: String) : this(id, locationId, viewType)

    private var showControls = true

    /** The widget shows its buttons. */
    val isShowControls: Boolean
        get() = showControls

    fun setShowControls(value: Boolean) {
        showControls = value
    }

    /** The forecast day the widget shows (0 for today). */
    var state = 0

    companion object {
        const val VIEW_TYPE_CLOCK_SMALL = 1
        const val VIEW_TYPE_FORECAST = 2
    }
}
