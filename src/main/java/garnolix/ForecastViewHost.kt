package garnolix

import android.widget.RemoteViews

/**
 * The widget a ForecastViewController draws for: it sets up each of the controller's views (the
 * frame, the tap and the gear), whose content is built only once the widget is ready.
 */
interface ForecastViewHost {
    fun isReady(): Boolean

    fun setupRemoteViews(views: RemoteViews)
}
