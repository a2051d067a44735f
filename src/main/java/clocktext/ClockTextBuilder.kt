package clocktext

import android.content.Context
import remoteviews.RemoteViewsBuilder

/**
 * Sizes the clock widget's time and date texts to the widget: the time takes most of the height,
 * larger on a large widget, smaller when the controls share the width.
 */
class ClockTextBuilder(private val context: Context) {
    var heightPx = 0
    var widthPx = 0
    var large = false
    var showControls = false

    fun applyTo(builder: RemoteViewsBuilder) {
        val density = context.resources.displayMetrics.density
        var timeSp = if (large) 58f else 40f
        if (showControls && !large) timeSp -= 6f
        if (heightPx > 0) timeSp = minOf(timeSp, heightPx / density * 0.6f)
        builder.timeTextSizeSp = timeSp
        builder.dateTextSizeSp = if (large) 16f else 12f
    }
}
