package widgetcore

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.util.SizeF

/**
 * A widget's size in dp as the launcher reports it in the widget's options: the min and max width
 * and height, and from Android S the list of exact sizes.
 */
class WidgetSize(
    var minWidth: Int = 0,
    var maxWidth: Int = 0,
    var minHeight: Int = 0,
    var maxHeight: Int = 0,
    var sizes: List<SizeF>? = null,
) {
    constructor(options: Bundle) : this(
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        } else null,
    )

    /** The launcher reported a size. */
    fun isValid(): Boolean = minWidth > 0 && minHeight > 0

    fun copy(): WidgetSize = WidgetSize(minWidth, maxWidth, minHeight, maxHeight, sizes)

    override fun toString(): String =
        "WidgetSize(minWidth=$minWidth, maxWidth=$maxWidth, minHeight=$minHeight, maxHeight=$maxHeight, sizes=$sizes)"
}
