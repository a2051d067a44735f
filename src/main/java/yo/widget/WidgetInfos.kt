package yo.widget

/**
 * The home-screen widgets the app has, each with the location it shows.
 */
class WidgetInfos {
    private val items = ArrayList<WidgetInfo>()

    fun getItems(): List<WidgetInfo> = items

    class WidgetInfo(val id: Int, var locationId: String)
}
