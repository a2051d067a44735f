/*
 * Builds the forecast widget's RemoteViews from a MomentModel and tells the widget when to rebuild
 * them. The setters only store the style, size, intent factories, host and selected day, and
 * createRemoteViews reads them each time it is called. A weather change, a moment change or a
 * newly picked day from onReceive dispatches onInvalidate, so the widget calls createRemoteViews
 * again. dispose marks the controller disposed and detaches its weather listener from the model.
 */
package vj

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.core.AppContext
import app.location.LocationId
import app.moment.MomentModel
import app.tasks.WidgetMomentChangeEvent
import garnolix.ConfigIntentFactory
import garnolix.ForecastViewHost
import garnolix.OrganizerArgs
import icons.Prefixes
import rs.core.event.Signal
import weather.ConditionIconProvider
import weather.WeatherUtils
import widgetview.ViewConfiguration
import yo.app.R

/**
 * The forecast widget's view at one size: the location's name, its temperature and weather icon,
 * and the configuration button. [onInvalidate] asks the widget to rebuild the views.
 */
class ForecastViewController(private val model: MomentModel) {
    val onInvalidate = Signal()
    private val context: Context = AppContext.getInstance().getContext()
    private var style: ViewConfiguration? = null
    private var widthPx = 0
    private var heightPx = 0
    private var updateIntentFactory: OrganizerArgs? = null
    private var configIntentFactory: ConfigIntentFactory? = null
    private var host: ForecastViewHost? = null
    private var selectedDay = 0
    private var suspended = false
    private var active = false
    private var disposed = false
    /**
     * Kept in a field so that dispose can remove the same instance that init added.
     */
    private val weatherListener: (app.weather.WeatherState) -> Unit = { if (!disposed) onInvalidate.dispatch() }

    init {
        // The listener is added when the controller is built, so every controller must be disposed
        // to let go of the model's weather signal.
        model.momentWeather.onChange.add(weatherListener)
    }

    fun setStyle(style: ViewConfiguration) {
        this.style = style
    }

    fun setSize(width: Int, height: Int) {
        widthPx = width
        heightPx = height
    }

    fun setUpdateIntentFactory(factory: OrganizerArgs) {
        updateIntentFactory = factory
    }

    fun setConfigIntentFactory(factory: ConfigIntentFactory) {
        configIntentFactory = factory
    }

    fun setHost(host: ForecastViewHost) {
        this.host = host
    }

    fun setSelectedDay(day: Int) {
        selectedDay = day
    }

    fun setSuspended(value: Boolean) {
        suspended = value
    }

    /** The day the widget was showing (its info's state). */
    fun setState(state: Int) {
        selectedDay = state
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun onMomentChange(event: WidgetMomentChangeEvent) {
        if (!disposed) onInvalidate.dispatch()
    }

    /** An update intent from one of the items: a day was picked. */
    fun onReceive(intent: Intent?) {
        // A null intent or a missing extra gives -1 and returns early. Picking the day already
        // shown also returns without a rebuild: with selectedDay 2, item 2 does nothing, while
        // item 3 sets the day and dispatches.
        val itemId = intent?.getIntExtra("extra_item_id", -1) ?: -1
        if (itemId < 0 || itemId == selectedDay) return
        selectedDay = itemId
        onInvalidate.dispatch()
    }

    fun createRemoteViews(): RemoteViews {
        val rv = RemoteViews(context.packageName, R.layout.forecast_widget_layout)
        // A local copy of the mutable property lets the null check smart-cast it.
        val style = style
        if (style != null) {
            val color = style.textColor
            rv.setTextColor(R.id.location_name, color)
            rv.setTextColor(R.id.temperature, color)
            rv.setViewVisibility(R.id.btn_configuration, if (style.showControls) View.VISIBLE else View.GONE)
        }
        host?.setupRemoteViews(rv)
        // A null host gives null here, not false, so building goes on; only a host that reports
        // not ready stops after the style and host setup.
        if (host?.isReady() == false) return rv
        val location = model.location
        // Without info for the resolved location id, the views get no name, temperature, icon or
        // clicks.
        val info = LocationId.findInfo(location.sentResolvedId) ?: return rv
        rv.setTextViewText(R.id.location_name, info.getName())
        val weather = model.momentWeather
        rv.setTextViewText(R.id.temperature, WeatherUtils.formatTemperature(weather, false, false))
        // With no data or expired weather, the icon is made INVISIBLE, which keeps its space in
        // the layout.
        val iconVisible = weather.hasData && !weather.isExpired()
        if (iconVisible) {
            val name = Prefixes.instance.getWeatherIconPrefix() + ConditionIconProvider().getIconId(weather, model.isDay())
            // getIdentifier returns 0 when no drawable has the prefixed condition name, so the
            // generic weather_icon is used.
            val id = context.resources.getIdentifier(name, "drawable", context.packageName)
            rv.setImageViewResource(R.id.weather_icon, if (id != 0) id else R.drawable.weather_icon)
        }
        rv.setViewVisibility(R.id.weather_icon, if (iconVisible) View.VISIBLE else View.INVISIBLE)
        // While suspended, no click intents are attached.
        if (!suspended) {
            // A click on the root opens configuration with day -1, while a click on the
            // temperature sends the update intent carrying selectedDay.
            configIntentFactory?.let { rv.setOnClickPendingIntent(R.id.widget_root, it.create(-1, true, info, 0L)) }
            updateIntentFactory?.let { rv.setOnClickPendingIntent(R.id.temperature, it.create(selectedDay, false, info, 0L)) }
        }
        return rv
    }

    fun dispose() {
        disposed = true
        model.momentWeather.onChange.remove(weatherListener)
    }
}
