package yo.widget

import rs.core.event.Signal

/**
 * The home-screen widgets the app has, each with the location it shows.
 */
class WidgetInfos {
    private val items = ArrayList<WidgetInfo>()
    val onChange = Signal()

    fun getItems(): List<WidgetInfo> = items

    class WidgetInfo(val id: Int, var locationId: String, val viewType: Int)
}
