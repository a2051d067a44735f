package clock

import android.util.SizeF
import android.widget.RemoteViews

/** One RemoteViews holding a layout per widget size; the launcher shows the one that fits. */
object SizedRemoteViews {
    fun create(views: Map<SizeF, RemoteViews>): RemoteViews = RemoteViews(views)
}
