package widgetview

import android.graphics.Typeface
import yo.widget.WidgetStyle.ThemeType

/** The look a widget is configured with. */
class ViewConfiguration(val widgetId: Int) {
    var theme = ThemeType.THEME_DARK
    var bold = false
    var rounded = true
    var backgroundAlpha = 0.5f
    var textColor = -0x1
    var textStyle = Typeface.NORMAL
    var weatherStyle = 0
    var showControls = true
}
