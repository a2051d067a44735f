/*
 * Prepares one weather alert for display, with a headline, a severity color and a time-range
 * description worked out in the alert location's time zone. Start and end times are wrapped lazily
 * in WorldTime objects, or left null when Settings reports them as undefined, and every text
 * method reads them through getStartPeriod and getEndPeriod. getDescription checks, in order, for
 * an expired alert, a live alert, and a future start with both ends known, and otherwise prints
 * each end on its own.
 */
package app.weather.settings

import app.alerts.Alert
import app.locale.ErrorMessages
import app.location.LocationId
import app.location.LocationInfo
import rs.lib.mp.ui.ViewModel
import app.time.Settings
import app.time.WorldTime

class WeatherAlertView(private val alert: Alert) : ViewModel() {

    /**
     * Resolved at construction, so an unknown location id makes getOrThrow throw and the view is
     * never built.
     */
    private val locationInfo: LocationInfo = LocationId.getOrThrow(alert.locationId)
    private val startPeriod: Lazy<WorldTime?> = lazy { this.createStartPeriod() }
    private val endPeriod: Lazy<WorldTime?> = lazy { this.createEndPeriod() }

    private fun createEndPeriod(): WorldTime? {
        val endTime = alert.getEndTime()
        return if (Settings.isUndefined(endTime)) null else WorldTime(endTime, this.locationInfo.getTimeZone())
    }

    /**
     * Shows date and time unless the end is today, or the end and the start are both tomorrow; in
     * those cases the time alone is shown. An undefined end gives "?".
     */
    private fun getEndTimeText(): String {
        val endPeriod = this.getEndPeriod()
        return endPeriod?.let { period ->
            when (!period.isToday() && (!period.isTomorrow() || this.getStartPeriod()?.isTomorrow() != true)) {
                true -> period.formatDateTime()
                false -> period.formatTime()
            }
        } ?: "?"
    }

    /**
     * Shows only the time when the start is today and the end is soon; otherwise it shows date and
     * time, and "?" when the start is undefined.
     */
    private fun getStartTimeText(): String {
        val startPeriod = this.getStartPeriod()
        return startPeriod?.let { period ->
            when (period.isToday() && this.getEndPeriod()?.isSoon() == true) {
                true -> period.formatTime()
                false -> period.formatDateTime()
            }
        } ?: "?"
    }

    private fun createStartPeriod(): WorldTime? {
        val startTime = alert.getStartTime()
        return if (Settings.isUndefined(startTime)) null else WorldTime(startTime, this.locationInfo.getTimeZone())
    }

    fun getAlert(): Alert = this.alert

    fun hasText(): Boolean {
        return this.alert.getTitle() != null || this.alert.getDescription() != null
    }

    fun getHeadline(): String? {
        // Falls back to the event text when there is no title.
        return if (this.alert.getTitle() != null) this.alert.getTitle() else this.alert.getEvent()
    }

    fun getEndPeriod(): WorldTime? {
        return this.endPeriod.value
    }

    fun getSeverityColor(): Int {
        // An unlisted or missing severity gets the last color.
        return when (this.alert.getSeverity()) {
            "extreme" -> 11475200
            "severe" -> 13006609
            "moderate" -> 1146545
            else -> 6927301
        }
    }

    fun getDefaultColor(): Int = 6984515

    @get:JvmName("defaultColorValue")
    val defaultColor: Int
        get() = getDefaultColor()

    @get:JvmName("headlineValue")
    val headline: String?
        get() = getHeadline()

    @get:JvmName("hasTextValue")
    val hasText: Boolean
        get() = hasText()

    @get:JvmName("isLiveValue")
    val isLive: Boolean
        get() = isLive()

    fun getStartPeriod(): WorldTime? {
        return this.startPeriod.value
    }

    /**
     * Expired is checked before live, so an alert whose start and end have both passed reads as
     * expired. For a future alert, start and end days in the same month give one month with a day
     * range, days in different months give two full dates, and the same day gives the date with
     * the start and end times.
     */
    fun getDescription(): String {
        val startPeriod = this.getStartPeriod()
        val endPeriod = this.getEndPeriod()
        return when {
            this.isExpired() -> {
                ErrorMessages.get("Weather expired")
            }
            this.isLive() -> {
                ErrorMessages.get("LIVE") + " — " + this.getEndTimeText()
            }
            startPeriod != null && endPeriod != null && startPeriod.isFuture() -> {
                val startTime = startPeriod.getLocalTime()
                val endTime = endPeriod.getLocalTime()
                when (Settings.getDay(startTime) != Settings.getDay(endTime)) {
                    true -> {
                        val timeText = when (Settings.getMonth(startTime) == Settings.getMonth(endTime)) {
                            true -> {
                                Settings.formatMonthDays(Settings.getMonth(startTime), Settings.formatDayOfMonth(startTime) + " — " + Settings.formatDayOfMonth(endTime))
                            }
                            false -> {
                                Settings.formatDate(startTime) + " — " + Settings.formatDate(endTime)
                            }
                        }
                        timeText
                    }
                    false -> {
                        Settings.formatDate(startTime) + " " + Settings.formatTime(startTime) + " — " + Settings.formatTime(endTime)
                    }
                }
            }
            else -> {
                // Reached when the start is undefined, is neither past nor future, or is in the
                // future with no end; undefined parts print as "?".
                this.getStartTimeText() + " — " + this.getEndTimeText()
            }
        }
    }

    fun isExpired(): Boolean {
        // An undefined end never expires.
        return this.getEndPeriod()?.isPast() == true
    }

    fun isLive(): Boolean {
        val startPeriod = this.getStartPeriod()
        // An undefined start is never live.
        return (startPeriod?.isPast() == true) && !this.isExpired()
    }

    override fun onDispose() {
    }
}

/**
 * The alert shown (getAlert).
 */
val WeatherAlertView.alert: Alert
    get() = getAlert()
