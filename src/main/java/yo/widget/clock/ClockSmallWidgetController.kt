/*
 * Drives the small clock widget. On start it configures and sizes a clock view controller from the
 * widget's options. It then rebuilds the remote views whenever the view controller, the location,
 * the moment or its weather reports a change. createRemoteViews turns the built content into
 * RemoteViews, and returns null once the controller is disposed.
 */
package yo.widget.clock

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.Configuration
import android.widget.RemoteViews
import clock.ClockSmallViewController
import platform.DensityUtils
import widgetview.ViewConfiguration
import yo.widget.WidgetController
import yo.widget.WidgetInfo

/**
 * The small clock widget: its location and moment, shown by a ClockSmallViewController sized to the
 * widget, redrawn when the location or its weather changes.
 */
class ClockSmallWidgetController(context: Context, info: WidgetInfo) :
    WidgetController(context, info, "ClockSmallWidgetController") {
    private val location = widgetModel.locationController
    private val momentModel = widgetModel.momentModel
    private val viewController = ClockSmallViewController(momentModel)

    override fun doStart() {
        viewController.viewConfiguration = ViewConfiguration.resolve(widgetManager, info)
        viewController.showCalendarLink = true
        val options = AppWidgetManager.getInstance(c).getAppWidgetOptions(widgetId)
        val portrait = c.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // In portrait the width comes from the minimum option and the height from the maximum, and
        // in landscape the other way round. The defaults of 250 by 60 dp apply when an option is
        // missing.
        val w = options.getInt(if (portrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
        val h = options.getInt(if (portrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60)
        viewController.setSize(DensityUtils.dpToPx(c, w), DensityUtils.dpToPx(c, h), portrait)
        viewController.createControllers()
        viewController.events.add { doUpdateRemoteViews() }
        location.onChange.add { doUpdateRemoteViews() }
        momentModel.changeEvent.add { doUpdateRemoteViews() }
        momentModel.momentWeather.onChange.add { doUpdateRemoteViews() }
        viewController.start()
        // The view controller starts only after every listener is added, and one update is drawn
        // at once so the widget has content before any change arrives.
        doUpdateRemoteViews()
    }

    override fun createRemoteViews(): RemoteViews? {
        if (isDisposed) return null
        return viewController.buildRemoteViews()?.createRemoteViews(c)
    }

    override fun doDispose() {
        viewController.dispose()
    }
}
