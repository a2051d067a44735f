/*
 * Passes the small clock's update broadcasts to WidgetController with the clock view type and the
 * controller's constructor, and passes deleted widget ids to WidgetController.delete.
 */
package yo.widget.clock

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import yo.widget.WidgetController
import yo.widget.WidgetInfo

/** The small clock widget's receiver. */
class ClockSmallWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetController.update(context, appWidgetIds, WidgetInfo.VIEW_TYPE_CLOCK_SMALL, ::ClockSmallWidgetController)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetController.delete(appWidgetIds)
    }
}
