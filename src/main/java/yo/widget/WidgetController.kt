package yo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.platform.PendingIntents
import app.tasks.Host
import rs.core.log
import yo.activity.MainActivity

/**
 * Drives one home-screen widget: started for its widget id, it builds the widget's RemoteViews and
 * pushes them through AppWidgetManager whenever what it shows changes.
 */
abstract class WidgetController(protected val c: Context, val info: WidgetInfo, protected val logTag: String) {
    val widgetId: Int
        get() = info.id
    var isDisposed = false
        private set

    fun start() {
        log(logTag, "start: widgetId=$widgetId, locationId=${info.locationId}")
        doStart()
    }

    abstract fun createRemoteViews(): RemoteViews?

    protected abstract fun doStart()

    protected abstract fun doDispose()

    open fun doUpdateRemoteViews() {
        val views = createRemoteViews() ?: return
        AppWidgetManager.getInstance(c).updateAppWidget(widgetId, views)
    }

    fun dispose() {
        isDisposed = true
        doDispose()
    }

    companion object {
        @JvmField
        var requestCodeCounter = 0

        private val controllers = HashMap<Int, WidgetController>()

        fun get(widgetId: Int): WidgetController? = controllers[widgetId]

        /**
         * The app opened on the widget's location.
         */
        fun createPendingIntent(context: Context, widgetId: Int, locationId: String?, viewType: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("appWidgetId", widgetId)
            intent.putExtra("locationId", locationId)
            intent.putExtra("viewType", viewType)
            return PendingIntents.activityIntent(context, ++requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * The widgets [ids] of one kind: each gets its info (the home location for a new one), which
         * has its weather downloaded, and its controller, started once, then pushes its views.
         */
        fun update(context: Context, ids: IntArray, viewType: Int, factory: (Context, WidgetInfo) -> WidgetController) {
            val infos = Host.instance.model.widgetLocations
            for (id in ids) {
                var info = infos.getWidgetInfo(id)
                if (info == null) {
                    info = WidgetInfo(id, "#home", viewType)
                    infos.addWidgetInfo(info)
                }
                var controller = controllers[id]
                if (controller == null) {
                    controller = factory(context.applicationContext, info)
                    controllers[id] = controller
                    controller.start()
                }
                controller.doUpdateRemoteViews()
            }
        }

        fun delete(ids: IntArray) {
            for (id in ids) {
                controllers.remove(id)?.dispose()
                Host.instance.model.widgetLocations.removeWidgetInfo(id)
            }
        }
    }
}
