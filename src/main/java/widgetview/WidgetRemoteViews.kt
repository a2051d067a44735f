package widgetview

import android.content.Context
import android.widget.RemoteViews

/** What a widget's view controller builds: its RemoteViews for the given context. */
interface WidgetRemoteViews {
    fun createRemoteViews(context: Context): RemoteViews
}
