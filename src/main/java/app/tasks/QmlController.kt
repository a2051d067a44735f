package app.tasks

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import garnolix.GarnoLixController
import rs.core.log
import widgetcore.WidgetSize
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.clock.ClockSmallWidgetController
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.forecast.GarnoLixProvider

/**
 * The home-screen widgets' controller: init on load, refresh on a night-mode change; it creates the
 * controller of each kind of widget and updates a widget once it is configured.
 */
class QmlController(private val context: Context) {
    var isInitialized = false
        private set

    fun init() {
        isInitialized = true
    }

    fun refresh() {
        log("QmlController", "refresh(), initialized=$isInitialized")
    }

    /** The started controller of the widget [id], if any. */
    fun getController(id: Int): WidgetController? = WidgetController.get(id)

    /** A new controller of the kind [widgetType] for [info]. */
    fun createController(context: Context, widgetType: Int, info: WidgetInfo): WidgetController =
        if (widgetType == WidgetInfo.VIEW_TYPE_CLOCK_SMALL) ClockSmallWidgetController(context, info) else GarnoLixController(context, info)

    /** The size of a widget of the kind [widgetType] as its provider info gives it, in dp. */
    fun getDefaultSize(widgetType: Int): WidgetSize {
        val provider = if (widgetType == WidgetInfo.VIEW_TYPE_CLOCK_SMALL) ClockSmallWidgetProvider::class.java else GarnoLixProvider::class.java
        val component = ComponentName(context, provider)
        val info = AppWidgetManager.getInstance(context).installedProviders.find { it.provider == component }
        val density = context.resources.displayMetrics.density
        val w = ((info?.minWidth ?: 250) / density).toInt()
        val h = ((info?.minHeight ?: 110) / density).toInt()
        return WidgetSize(w, w, h, h)
    }

    /**
     * The widget [id] is configured: it shows [locationId], with or without its controls, through a
     * new controller.
     */
    fun updateWidget(widgetType: Int, id: Int, locationId: String, showControls: Boolean) {
        WidgetController.delete(intArrayOf(id))
        val info = WidgetInfo(id, widgetType, locationId)
        info.setShowControls(showControls)
        Host.instance.model.widgetLocations.addWidgetInfo(info)
        WidgetController.update(context, intArrayOf(id), widgetType) { c, i -> createController(c, widgetType, i) }
    }
}
