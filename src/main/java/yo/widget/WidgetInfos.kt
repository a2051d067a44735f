package yo.widget

import rs.core.event.Signal

/**
 * The home-screen widgets the app has, each with the location it shows.
 */
class WidgetInfos {
    private val items = ArrayList<WidgetInfo>()
    val onChange = Signal()

    fun getItems(): List<WidgetInfo> = items

    fun getWidgetInfo(id: Int): WidgetInfo? = items.find { it.id == id }

    fun addWidgetInfo(info: WidgetInfo) {
        items.removeAll { it.id == info.id }
        items.add(info)
        onChange.dispatch()
    }

    fun removeWidgetInfo(id: Int) {
        if (items.removeAll { it.id == id }) onChange.dispatch()
    }
}
