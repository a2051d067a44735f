/*
 * Builds the Android remote views for a small clock widget from one moment model. It picks a
 * layout by boldness, theme and available size, then sets colors, the time and date text or a
 * ClockTextBuilder, a GMT label, the location name, weather and click intents. Callers assign
 * viewConfiguration and call setSize before buildRemoteViews. Tick timers run only when
 * timersEnabled is true; then createControllers must come before start. Each tick re-arms its own
 * delay and dispatches events so listeners can rebuild the views.
 */
package clock

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import app.location.LocationController
import app.location.LocationId
import app.moment.MomentModel
import app.tasks.Host
import weather.ConditionIconProvider
import app.weather.WeatherState
import weather.WeatherUtils
import platform.DensityUtils
import app.platform.PendingIntents
import platform.ResourceUtils
import app.core.DebugFlags
import util.Assertions
import locale.CalendarNames
import app.locale.ErrorMessages
import rs.core.event.EventSource
import rs.core.log
import rs.core.severe
import clocktext.ClockTextBuilder
import time.GmtFormat
import app.time.Settings
import time.TimeFormatterProvider
import app.time.WorldTime
import remoteviews.RemoteViewsBuilder
import widgetview.ViewConfiguration
import widgetview.WidgetRemoteViews
import app.core.AppContext
import app.debug.Log
import themes.WidgetThemes.ThemeColors
import actions.ActionBuilder
import icons.Prefixes
import yo.app.R
import yo.widget.WidgetController
import yo.widget.WidgetInfos.ThemeType
import java.util.Locale

/**
 * Reads the time source and location controller from the moment model once, at construction; later
 * changes to those model properties are not picked up.
 */
class ClockSmallViewController(private val momentModel: MomentModel) {
    /**
     * In debug builds the tag becomes this instance's toString, so log lines from several widgets
     * can be told apart.
     */
    private var tag = "ClockSmallViewController"
    val events = EventSource()
    /**
     * Fixed at false, so buildRemoteViews takes the ClockTextBuilder branch and the timer
     * controllers are never created.
     */
    private val timersEnabled = false
    private val context: Context
    private val timeSource: WorldTime
    private val locationInfo: LocationController

    var primaryAction: ActionBuilder? = null

    var secondaryAction: ActionBuilder? = null

    var dimmed = false
    private var widthPx = 0
    private var heightPx = 0

    var themeColors: ThemeColors? = null

    var showCalendarLink = false

    /**
     * Assigned only in createControllers when timersEnabled is true. Every access is behind that
     * same flag, so these are never read uninitialized.
     */
    private lateinit var dateController: TimerController
    private lateinit var clockController: TimerController

    /**
     * Must be assigned before setSize or buildRemoteViews, because isLargeWidth reads showControls
     * from it.
     */
    lateinit var viewConfiguration: ViewConfiguration

    /**
     * A positive resource id replaces the rounded or square default background; zero or a negative
     * value keeps the default.
     */
    var backgroundOverride: Int = 0

    init {
        context = AppContext.Companion.getInstance().getContext()
        if (DebugFlags.isDebug) {
            tag = this.toString()
        }
        timeSource = momentModel.moment

        locationInfo = momentModel.location
    }

    /**
     * Delays until the next whole multiple of a day counted from the epoch, plus 100 ms. For
     * example, p % period = 86,000,000 gives dt = 400,000 + 100 = 500,100 ms. When the time source
     * is not live, no delay is set.
     */
    private fun scheduleDateTick() {
        if (!timeSource.isLive()) return
        val p = timeSource.getTimeMs()
        val tickPeriod: Long = 86400000
        val dt = tickPeriod - (p % tickPeriod) + 100
        logDebug("updateDateTimerInterval: next tick after %d", dt)
        dateController.setDelay(dt)
    }

    /**
     * The getter runs on every read, so the pattern follows the current default locale. The
     * skeleton asks for a short weekday, the full month name and a two-digit day.
     */
    private val datePattern: String
        /**
         * See [DateFormat.getBestDateTimePattern] for more information.
         */
        get() = "" + DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd")

    /**
     * A height under 72 dp, converted to px, always counts as not large. Otherwise the width in dp
     * is compared with 300 dp, less the config button width when controls are hidden. With a 48 dp
     * button hidden, the limit is 252 dp, so a width of 260 dp is large.
     */
    private fun isLargeWidth(h: Int): Boolean {
        val the58pxWrapIfLessThan = DensityUtils.dpToPx(context, 72)
        if (h < the58pxWrapIfLessThan) return false
        var widthLimitDp = 300
        if (!viewConfiguration.showControls) {
            widthLimitDp -= ResourceUtils.getDimensionDp(context.resources, R.dimen.widget_config_button_touch_width)
        }
        val w = DensityUtils.pxToDp(context, widthPx)
        return w >= widthLimitDp
    }

    /**
     * Checks Log.isEnabled first, so the arguments are only formatted when logging is on.
     */
    private fun logDebug(message: String, vararg args: Any?) {
        if (Log.isEnabled) {
            Log.debug(tag, message, *args)
        }
    }

    /**
     * Re-arms the delay from the current time before dispatching, so a slow listener does not
     * shift the next tick.
     */
    private fun onClockControllerTick() {
        logDebug("onClockControllerTick")
        scheduleClockTimer()
        events.dispatch()
    }

    private fun onDateControllerTick() {
        logDebug("onDateControllerTick")
        scheduleDateTick()
        events.dispatch()
    }

    private fun getConditionIcon(weather: WeatherState, isDay: Boolean): Int {
        return ConditionIconProvider().getIconId(weather, isDay)
    }

    /**
     * With seconds at 45 and milliseconds at 300, secondsLeft is 15. That gives dt = 14 × 1000 +
     * (1000 − 300 + 100) = 14,800 ms, which lands 100 ms into the next minute.
     */
    private fun scheduleClockTimer() {
        if (!timeSource.isLive()) return
        val time = timeSource.getTimeMs()
        // wait for the remaining seconds of the current minute, then a bit past the next full second
        val secondsLeft = 60L - Settings.getSeconds(time)
        val dt = (secondsLeft - 1) * 1000 + (1000 - time % 1000 + 100)
        logDebug("updateClockTimerInterval: next tick after %d", dt)
        clockController.setDelay(dt)
    }

    /**
     * Events are always disposed; the controllers are disposed only when they were created.
     */
    fun dispose() {
        logDebug("dispose")
        events.dispose()
        if (timersEnabled) clockController.dispose()
        if (timersEnabled) dateController.dispose()
    }

    /**
     * Returns null, building nothing, when the location has no info; otherwise it returns the
     * filled builder.
     */
    fun buildRemoteViews(): WidgetRemoteViews? {
        var layoutResId = R.layout.clock_small_widget_layout
        val builder = RemoteViewsBuilder()
        builder.setDeviceTheme(viewConfiguration.theme == ThemeType.THEME_DEVICE)
        if (viewConfiguration.bold) layoutResId = R.layout.clock_small_widget_layout_bold
        // The device theme wins over bold. The large branch below repeats the same order for the
        // wider layout variants.
        if (viewConfiguration.theme == ThemeType.THEME_DEVICE) {
            layoutResId = R.layout.clock_small_widget_layout_device_theme
        }
        val large = isLargeWidth(heightPx)
        if (large) {
            layoutResId = R.layout.clock_small_widget_layout_58
            if (viewConfiguration.bold) layoutResId = R.layout.clock_small_widget_layout_58_bold
            if (viewConfiguration.theme == ThemeType.THEME_DEVICE) {
                layoutResId = R.layout.clock_small_widget_layout_58_device_theme
            }
        }
        builder.setLayoutId(layoutResId)
        var backgroundId =
            if (viewConfiguration.rounded) R.drawable.small_widget_background else R.drawable.small_widget_square_background
        if (backgroundOverride > 0) backgroundId = backgroundOverride
        builder.backgroundResId = backgroundId
        val locationId = locationInfo.sentResolvedId
        val host = Host.instance
        val autoLocationId = host.locationManager.resolveId("#home")
        val appLocationId = host.locationManager.resolveId(host.locationManager.getSelectedLocationId())
        // True only when the widget's location equals the resolved home location but differs from
        // the app's selected location. The background alpha is then forced to 0.8 and the text
        // uses a fixed color.
        val isAutoAlt: Boolean =
            if (!Assertions.equalIds(locationId, autoLocationId)) false else locationId != appLocationId
        var backgroundAlphaF = viewConfiguration.backgroundAlpha
        var textColor = viewConfiguration.textColor
        if (isAutoAlt) {
            backgroundAlphaF = 0.8f
            textColor = 0xff117eb1.toInt()
        }
        builder.textColor = textColor
        builder.backgroundAlpha = backgroundAlphaF

        // When themeColors is set, it overrides both text color and alpha, including the values
        // chosen above.
        themeColors?.let { themeColors ->
            builder.textColor = themeColors.textColor
            builder.backgroundAlpha = themeColors.backgroundAlpha
        }

        builder.textStyle = viewConfiguration.textStyle
        val formatter = TimeFormatterProvider.getFormatter()
        val time = timeSource.getTimeMs()
        val timeString = formatter.formatTime(time, false, false) ?: ""
        val amPmString = formatter.formatAmPm(time)
        // AM/PM visibility is set from the formatter in both branches, even though only the timer
        // branch sets the AM/PM text.
        builder.setAmPmVisible(!TextUtils.isEmpty(amPmString))
        if (timersEnabled) {
            builder.setTimeText(timeString)
            builder.setAmPmText(amPmString)
            val dateTime = timeSource.getTimeMs()
            // The month is shifted down by one to index the month names from zero; the weekday
            // indexes the day names as returned.
            val month = Settings.getMonth(dateTime) - 1
            val dow = Settings.getDayOfWeek(dateTime)
            val date = "" + Settings.getDayOfMonth(dateTime)
            val monthString = CalendarNames.getMonthNames()[month] as String
            val dayString = CalendarNames.getDayNames()[dow] as String
            val dateString =
                GmtFormat.formatDate(monthString, dayString, date, ErrorMessages.getLanguage(ErrorMessages.getCurrentLocale()))
            builder.setDateText(dateString)
        } else {
            // Size, the large flag and showControls must be set before applyTo, which writes into
            // the remote views builder.
            val b = ClockTextBuilder(context)
            b.heightPx = heightPx
            b.widthPx = widthPx
            b.large = large
            b.showControls = viewConfiguration.showControls
            b.applyTo(builder)
            // The zone is in hours. For a zone other than the device's, the correction minutes are
            // added as hours, so 90 minutes adds 1.5.
            var zone = timeSource.getTimeZone()
            if (!timeSource.isDeviceTimeZone()) {
                val corrZone = Settings.getLocalGmtCorrectionMinutes() / 60f
                zone += corrZone
            }
            val correction = GmtFormat.formatGmt(zone)
            builder.setGmtText(correction)
            log("ClockSmallViewController, gmtString=" + correction + ", timeZone=" + zone + ", isDeviceTimeZone=" + timeSource.isDeviceTimeZone() + ", localGmtCorrectionMinutes=" + Settings.getLocalGmtCorrectionMinutes())

            builder.setDatePattern(datePattern)
        }
        val info = LocationId.findInfo(locationId)
        if (info == null) {
            severe("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped")
            return null
        }
        builder.setLocationName(info.getName())
        val weather = momentModel.momentWeather
        builder.setTemperature(WeatherUtils.formatTemperature(weather, false, false))
        // The icon is shown only when weather data exists and has not expired; INVISIBLE keeps its
        // layout space.
        val conditionVisibility =
            if (!weather.hasData) View.INVISIBLE else if (weather.isExpired()) View.INVISIBLE else View.VISIBLE
        builder.setWeatherIconVisible(conditionVisibility == View.VISIBLE)
        builder.setWeatherStyle(viewConfiguration.weatherStyle)
        if (conditionVisibility == View.VISIBLE) {
            val isWeatherDay = momentModel.isDay()
            // The icon name is the prefix followed by the numeric id from ConditionIconProvider.
            builder.setWeatherIcon(Prefixes.instance.getWeatherIconPrefix() + getConditionIcon(weather, isWeatherDay))
        }
        builder.setShowControls(viewConfiguration.showControls)
        // A dimmed widget is drawn at alpha 0x33 out of 0xff.
        builder.setAlpha(if (dimmed) 0x33 else 0xff)
        // A dimmed widget, or one without showCalendarLink, gets no widget, clock, calendar or
        // action intents from here.
        if (!dimmed && showCalendarLink) {
            builder.setWidgetIntent(
                WidgetController.Companion.createPendingIntent(
                    context,
                    viewConfiguration.widgetId,
                    locationInfo.pendingLocationId,
                    6
                )
            )

            // Pre-incrementing the shared counter gives each PendingIntent its own request code,
            // so one does not replace another with the same intent.
            val requestCode = ++WidgetController.requestCodeCounter
            val pendingIntent = PendingIntents.getActivity(context, requestCode, Assertions.getClockIntent(), 0)
            builder.setClockIntent(pendingIntent)
            val action = "android.intent.action.VIEW"
            val intent = Intent(action)
            intent.setComponent(
                ComponentName(
                    "com.google.android.gmtCalendar",
                    "com.android.gmtCalendar.LaunchActivity"
                )
            )
            // The calendar intent is attached only when some activity can resolve that component.
            if (Assertions.canResolve(context, intent)) {
                //wire the calendar icon to start calendar app
                val requestCode2 = ++WidgetController.requestCodeCounter
                val pendingIntent2 = PendingIntents.getActivity(context, requestCode2, intent, 0)
                builder.setCalendarIntent(pendingIntent2)
            }
            primaryAction?.let {
                builder.setPrimaryAction(it.build())
            }
            secondaryAction?.let {
                builder.setSecondaryAction(it.build())
            }
        }
        return builder
    }

    /**
     * Must run before start when timers are enabled, since start reads both controllers.
     */
    fun createControllers() {
        if (timersEnabled) {
            dateController = TimerController()
            clockController = TimerController()
        }
    }

    /**
     * The portrait flag and the large result are only logged; buildRemoteViews recomputes large
     * from the stored size.
     */
    fun setSize(w: Int, h: Int, portrait: Boolean) {
        widthPx = w
        heightPx = h
        val large = isLargeWidth(h)
        Log.debug(tag, "setSize: w=%d, h=%d, port=%b, big=%b", w, h, portrait, large)
    }

    /**
     * Registers the tick handlers and sets each first delay before starting its controller, so the
     * first tick already lands on a boundary.
     */
    fun start() {
        logDebug("start")
        if (!timersEnabled) return
        dateController.onTick.add { onDateControllerTick() }
        clockController.onTick.add { onClockControllerTick() }
        scheduleDateTick()
        dateController.start()
        scheduleClockTimer()
        clockController.start()
    }

    companion object {

    }
}
