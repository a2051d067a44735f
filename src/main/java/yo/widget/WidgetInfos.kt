package yo.widget

import rs.core.event.Signal

/**
 * The home-screen widgets the app has, each with the location it shows, and the look they share.
 */
class WidgetInfos : Cloneable {
    private val items = ArrayList<WidgetInfo>()
    val onChange = Signal()

    enum class ThemeType(val id: Int) {
        THEME_DARK(0), THEME_LIGHT(1), THEME_DEVICE(2), THEME_CUSTOM(3)
    }

    fun getItems(): List<WidgetInfo> = items

    /** The widgets' background opacity, 0 (transparent) to 1. */
    @get:JvmName("backgroundAlphaValue") @set:JvmName("backgroundAlphaValue")
    var backgroundAlpha = 0.5f

    fun setBackgroundAlpha(value: Float) {
        backgroundAlpha = value
    }

    var theme = ThemeType.THEME_DARK
    var boldFont = false
    var showControls = true
    var roundedCorners = true
    var backgroundColor = -0x1000000
    var textColor = -0x1

    /** The weather icons' set. */
    @get:JvmName("iconSetIdValue") @set:JvmName("iconSetIdValue")
    var iconSetId = "color"

    fun setIconSetId(value: String) {
        iconSetId = value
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

    /** A copy with the same widgets and look, and listeners of its own. */
    public override fun clone(): Any {
        val copy = WidgetInfos()
        copy.items.addAll(items)
        copy.backgroundAlpha = backgroundAlpha
        copy.theme = theme
        copy.boldFont = boldFont
        copy.showControls = showControls
        copy.roundedCorners = roundedCorners
        copy.backgroundColor = backgroundColor
        copy.textColor = textColor
        copy.iconSetId = iconSetId
        return copy
    }
}
