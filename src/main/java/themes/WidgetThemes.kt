package themes

object WidgetThemes {
    /** A theme's text colour and background alpha (0..1). */
    class ThemeColors(val textColor: Int, val backgroundAlpha: Float)
}
