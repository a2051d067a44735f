/*
 * Gathers a clock widget's layout, texts, sizes, colors, icon and tap intents through setters that
 * only store values. createRemoteViews then applies them all to a new RemoteViews of the chosen
 * layout, so the setters must run before it. Nullable fields left unset keep the layout's own
 * content, while the plain texts always overwrite it.
 */
package remoteviews

import android.app.PendingIntent
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import widgetview.WidgetRemoteViews
import yo.app.R

/**
 * Collects what a small clock widget shows and builds its RemoteViews from one of the clock layouts.
 */
class RemoteViewsBuilder : WidgetRemoteViews {
    private var layoutId = R.layout.clock_small_widget_layout
    private var deviceTheme = false
    var backgroundResId = 0
    /**
     * -0x1 has all bits set, which is opaque white. Only its RGB part is used; the alpha byte
     * comes from alpha.
     */
    var textColor = -0x1
    /**
     * Scales alpha for the background image only, not for the texts.
     */
    var backgroundAlpha = 1f
    var textStyle = 0
    var timeTextSizeSp = 0f
    var dateTextSizeSp = 0f
    private var timeText: String? = null
    private var amPmText: String? = null
    private var amPmVisible = false
    private var dateText: String? = null
    private var datePattern: String? = null
    private var gmtText = ""
    private var locationName = ""
    private var temperature = ""
    private var weatherIconVisible = false
    private var weatherIcon: String? = null
    private var weatherStyle = 0
    private var showControls = true
    /**
     * Opacity 0..255, shared by the text colors and the background image.
     */
    private var alpha = 0xff
    private var widgetIntent: PendingIntent? = null
    private var clockIntent: PendingIntent? = null
    private var calendarIntent: PendingIntent? = null
    private var primaryAction: PendingIntent? = null
    private var secondaryAction: PendingIntent? = null

    fun setLayoutId(id: Int) { layoutId = id }
    fun setDeviceTheme(value: Boolean) { deviceTheme = value }
    fun setAmPmVisible(value: Boolean) { amPmVisible = value }
    fun setTimeText(value: String) { timeText = value }
    fun setAmPmText(value: String) { amPmText = value }
    fun setDateText(value: String) { dateText = value }
    fun setGmtText(value: String) { gmtText = value }
    fun setDatePattern(value: String) { datePattern = value }
    fun setLocationName(value: String) { locationName = value }
    fun setTemperature(value: String) { temperature = value }
    fun setWeatherIconVisible(value: Boolean) { weatherIconVisible = value }
    fun setWeatherStyle(value: Int) { weatherStyle = value }
    fun setWeatherIcon(name: String) { weatherIcon = name }
    fun setShowControls(value: Boolean) { showControls = value }
    fun setAlpha(value: Int) { alpha = value }
    fun setWidgetIntent(value: PendingIntent) { widgetIntent = value }
    fun setClockIntent(value: PendingIntent) { clockIntent = value }
    fun setCalendarIntent(value: PendingIntent) { calendarIntent = value }
    fun setPrimaryAction(value: PendingIntent) { primaryAction = value }
    fun setSecondaryAction(value: PendingIntent) { secondaryAction = value }

    override fun createRemoteViews(context: Context): RemoteViews {
        val rv = RemoteViews(context.packageName, layoutId)
        if (backgroundResId != 0) rv.setImageViewResource(R.id.widget_background, backgroundResId)
        // With the device theme, the layout's own background alpha and text colors stay. Otherwise
        // backgroundAlpha 0.5 with alpha 200 gives 100, and the clamp keeps out-of-range products
        // within 0..255.
        if (!deviceTheme) rv.setInt(R.id.widget_background, "setImageAlpha", (backgroundAlpha * alpha).toInt().coerceIn(0, 255))
        // Swaps textColor's alpha byte for alpha: 0xFF336699 with alpha 0x80 gives 0x80336699.
        val color = (textColor and 0xffffff) or (alpha shl 24)
        for (id in intArrayOf(R.id.time, R.id.am_pm, R.id.date, R.id.gmt, R.id.location_name, R.id.temperature)) {
            if (!deviceTheme) rv.setTextColor(id, color)
        }
        // The time view takes the text as both its 12- and 24-hour format, so the same pattern
        // shows whichever hour setting the device uses.
        timeText?.let { rv.setCharSequence(R.id.time, "setFormat24Hour", it); rv.setCharSequence(R.id.time, "setFormat12Hour", it) }
        // A size of 0 or less keeps the size the layout sets.
        if (timeTextSizeSp > 0) rv.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_SP, timeTextSizeSp)
        if (dateTextSizeSp > 0) rv.setTextViewTextSize(R.id.date, TypedValue.COMPLEX_UNIT_SP, dateTextSizeSp)
        rv.setViewVisibility(R.id.am_pm, if (amPmVisible) View.VISIBLE else View.GONE)
        amPmText?.let { rv.setTextViewText(R.id.am_pm, it) }
        (dateText ?: datePattern)?.let { rv.setCharSequence(R.id.date, "setFormat24Hour", it); rv.setCharSequence(R.id.date, "setFormat12Hour", it) }
        rv.setTextViewText(R.id.gmt, gmtText)
        rv.setTextViewText(R.id.location_name, locationName)
        rv.setTextViewText(R.id.temperature, temperature)
        var iconId = 0
        // Looks the icon up by drawable name. getIdentifier gives 0 for an unknown name, which
        // falls back to the default icon below.
        weatherIcon?.let { iconId = context.resources.getIdentifier(it, "drawable", context.packageName) }
        if (iconId == 0) iconId = R.drawable.weather_icon
        rv.setImageViewResource(R.id.weather_icon, iconId)
        // INVISIBLE, unlike the GONE used for the controls, keeps the icon's space in the layout.
        rv.setViewVisibility(R.id.weather_icon, if (weatherIconVisible) View.VISIBLE else View.INVISIBLE)
        rv.setViewVisibility(R.id.btn_configuration, if (showControls) View.VISIBLE else View.GONE)
        // Each tap target gets an intent only when one was set; otherwise the layout's own click
        // behaviour stays.
        widgetIntent?.let { rv.setOnClickPendingIntent(R.id.widget_root, it) }
        clockIntent?.let { rv.setOnClickPendingIntent(R.id.time, it) }
        calendarIntent?.let { rv.setOnClickPendingIntent(R.id.date, it) }
        primaryAction?.let { rv.setOnClickPendingIntent(R.id.location_name, it) }
        secondaryAction?.let { rv.setOnClickPendingIntent(R.id.btn_configuration, it) }
        return rv
    }
}
