package yo.widget

/** One home-screen widget: its id, the location it shows and its kind (the VIEW_TYPE_ values). */
class WidgetInfo(val id: Int, var locationId: String, val viewType: Int) {
    companion object {
        const val VIEW_TYPE_CLOCK_SMALL = 1
    }
}
