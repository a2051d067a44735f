/*
 * Wraps RemoteViews calls: the colour is applied by calling setBackgroundColor by name, and a
 * hidden view is GONE and frees its space.
 */
package app.views

import android.view.View
import android.widget.RemoteViews

/**
 * Small setters for notification views (RemoteViews).
 */
object RemoteViewUtils {
    @JvmStatic
    fun setBackgroundColor(views: RemoteViews, viewId: Int, color: Int) {
        views.setInt(viewId, "setBackgroundColor", color)
    }

    @JvmStatic
    fun setVisible(views: RemoteViews, viewId: Int, visible: Boolean) {
        views.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }
}
