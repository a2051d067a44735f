package yo.widget

import rs.core.event.Signal

/**
 * The home-screen widgets the app has, each with the location it shows.
 */
class WidgetInfos {
    private val items = ArrayList<WidgetInfo>()
    val onChange = Signal()

    fun getItems(): List<WidgetInfo> = items

    /** The widgets' background opacity, 0 (transparent) to 1. */
    @get:JvmName("backgroundAlphaValue") @set:JvmName("backgroundAlphaValue")
    var backgroundAlpha = 0.5f

    fun setBackgroundAlpha(value: Float) {
        backgroundAlpha = value
    }

    fun getWidgetInfo(id: Int): WidgetInfo? = items.find { it.id == id }

    fun findInfo(id: Int): WidgetInfo? = getWidgetInfo(id)

    fun addWidgetInfo(info: WidgetInfo) {
        items.removeAll { it.id == info.id }
        items.add(info)
        onChange.dispatch()
    }

    fun removeWidgetInfo(id: Int) {
        if (items.removeAll { it.id == id }) onChange.dispatch()
    }
}
