package ak

import android.widget.RemoteViews
import yo.app.R
import yo.widget.WidgetInfos

/**
 * The frame of a widget: its background in the widgets' transparency, dimmed while the widget is
 * suspended.
 */
object WidgetDecorator {
    fun decorate(views: RemoteViews, infos: WidgetInfos, isSuspended: Boolean) {
        views.setImageViewResource(R.id.widget_background, R.drawable.small_widget_background)
        val alpha = (255 * infos.backgroundAlpha).toInt()
        views.setInt(R.id.widget_background, "setImageAlpha", if (isSuspended) alpha / 5 else alpha)
    }
}
