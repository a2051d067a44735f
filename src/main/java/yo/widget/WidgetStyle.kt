package yo.widget

object WidgetStyle {
    enum class ThemeType(val id: Int) {
        THEME_DARK(0), THEME_LIGHT(1), THEME_DEVICE(2), THEME_CUSTOM(3)
    }
}
