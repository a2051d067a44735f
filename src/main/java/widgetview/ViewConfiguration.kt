/*
 * Holds the look of one widget as mutable fields. resolve builds one by copying the shared
 * settings from WidgetInfos and the controls flag from the widget's own info. textStyle and
 * weatherStyle keep their defaults.
 */
package widgetview

import android.graphics.Typeface
import yo.widget.WidgetInfo
import yo.widget.WidgetInfos
import yo.widget.WidgetInfos.ThemeType

/** The look a widget is configured with. */
class ViewConfiguration(val widgetId: Int) {
    var theme = ThemeType.THEME_DARK
    var bold = false
    var rounded = true
    var backgroundAlpha = 0.5f
    var textColor = -0x1
    /**
     * -0x1 is the Int -1 with all bits set, which as an ARGB colour is opaque white.
     */
    var textStyle = Typeface.NORMAL
    var weatherStyle = 0
    var showControls = true

    companion object {
        /** The look of the widget [info]: the widgets' shared settings. */
        fun resolve(infos: WidgetInfos, info: WidgetInfo): ViewConfiguration {
            val style = ViewConfiguration(info.id)
            style.backgroundAlpha = infos.backgroundAlpha
            style.theme = infos.theme
            style.bold = infos.boldFont
            style.rounded = infos.roundedCorners
            style.textColor = infos.textColor
            style.showControls = info.isShowControls
            return style
        }
    }
}
