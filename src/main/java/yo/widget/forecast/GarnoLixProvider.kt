/*
 * Receives the forecast widget's broadcasts. Updates go to WidgetController with the forecast view
 * type and GarnoLixController. Option changes and item intents go to whatever controller
 * WidgetController.get finds for the widget id, and deletions go to WidgetController.delete.
 */
package yo.widget.forecast

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import garnolix.GarnoLixController
import yo.widget.WidgetController
import yo.widget.WidgetInfo

/** The forecast widget's receiver: its updates, size changes and the items' update intents. */
class GarnoLixProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetController.update(context, appWidgetIds, WidgetInfo.VIEW_TYPE_FORECAST, ::GarnoLixController)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // An intent carrying an item id is handled by the widget's controller alone and never
        // reaches the base dispatch; if no controller exists for the id, the intent is dropped.
        if (intent.hasExtra("extra_item_id")) {
            WidgetController.get(id)?.onReceive(intent)
            return
        }
        super.onReceive(context, intent)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        WidgetController.get(appWidgetId)?.onOptionsChanged(newOptions)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetController.delete(appWidgetIds)
    }
}
