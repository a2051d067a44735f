/*
 * Derives per-day facts for the owning MomentModel's moment: the day's temperature range from
 * forecast intervals and current weather, a season id, sun, twilight and moon rise/set data, the
 * weekday index and a moon flag. Derived values are cached in fields that refresh() clears, and
 * each getter recomputes lazily from gmt. Location dispatcher events and the DayWatcher's day
 * change call invalidate(), which sets the model's day flag; the model's validation then calls
 * validate(), which runs refresh().
 */
package app.moment

import app.astro.RiseSetInfo
import app.forecast.TemperatureRange
import app.forecast.intervals
import app.logging.AppLogger
import app.season.SeasonEntry
import text.util.CacheBuster
import app.time.DayWatcher
import app.time.Settings
import weather.Weather.Temperature
import weather.WeatherInterval as ForecastInterval
import rs.core.event.DataEvent
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.severe

class MomentDay(private val momentModel: MomentModel) {
    /**
     * When non-null, seasonId returns this value instead of the computed season.
     */
    private var seasonOverride: String? = null
    /**
     * Date of the described day; it changes only when the moment moves to another day, and
     * dispose() resets it to 0, after which findTemperatureRange throws.
     */
    private var gmt: Long = 0
    private val location
        get() = momentModel.location
    private val moment
        get() = momentModel.moment
    private var timer: DayWatcher? = null
    private var temperatureRange: TemperatureRange? = null
    /**
     * Kept apart from temperatureRange so that a null result is also cached until refresh() clears
     * the flag.
     */
    private var temperatureRangeResolved = false
    private var cachedSeasonId: String? = null
    private var sunRiseSet: RiseSetInfo? = null
    private var humanDarkRiseSet: RiseSetInfo? = null
    private var moonRiseSet: RiseSetInfo? = null
    private var moonAltitude = 0.0
    private var moonUp = false
    private var dayIndex: Int = 0
    private var disposed: Boolean = false
    /**
     * Set by validate() and cleared by invalidate(); while it is false, further invalidate() calls
     * do nothing.
     */
    private var validated = false
    private var enabled = false
    var changeEvent = ObservableValue<Any?>()

    private val momentListener: (DataEvent) -> Unit = { invalidate() }

    private val timeListener = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            invalidate()
        }
    }


    /**
     * Sets the shared sun/moon computer to the start of gmt's day, converted with the zone, and
     * copies the moon phase and growth flag into moonAltitude and moonUp; without sent info both
     * stay unchanged.
     */
    private fun updateMoonInfo() {
        val info = location.sentInfo ?: return
        val cTime = Settings.startOfDay(gmt)
        val solarTime = Settings.localToGmt(cTime, info.timeZone)
        val moonModel = location.sunMoonStateComputer
        moonModel.setTime(solarTime)
        val ipLocation = moonModel.compute(info.earthPosition)
        moonAltitude = ipLocation.moonPhase
        moonUp = ipLocation.moonGrows
    }

    /**
     * Clears every cached value, then re-reads moment.date. compareDays compares days only, so a
     * time change within the same day keeps the old gmt and dispatches nothing; without sent info
     * it returns right after clearing.
     */
    private fun refresh() {
        var gmtChanged = false
        temperatureRangeResolved = false
        cachedSeasonId = null
        sunRiseSet = null
        humanDarkRiseSet = null
        moonRiseSet = null
        moonAltitude = Double.NaN
        if (location.sentInfo == null) return


        val gmt = moment.date
        if (Settings.compareDays(this.gmt, gmt) != 0L) {
            this.gmt = gmt
            gmtChanged = true
        }

        if (Settings.isNaN(gmt)) {
            AppLogger.putString("moment", "" + moment)
            AppLogger.logException(IllegalStateException("moment.date is NaN"))
        } else {
            dayIndex = Settings.getDayOfWeek(gmt)
        }

        if (!gmtChanged) return
        changeEvent.dispatch(null)
    }


    /**
     * Yields the current weather's snow cover value, and only when current weather is loaded and
     * gmt falls on today's local date; any other case gives NaN.
     */
    private fun findCurrentTemperatureAt(gmt: Long): Float {
        val cTime = Settings.getLocalNow(location.requireSentInfo().timeZone)
        val weatherNotifier = location.locationNotifier.currentWeather
        if (weatherNotifier.isLoaded() && Settings.startOfDay(cTime) == Settings.startOfDay(gmt)) {
            return weatherNotifier.weather.sky.precipitation.snowCover.value
        }
        return Float.NaN
    }


    /**
     * Interpolates between pack and the interval after it by gmt's share of the span between their
     * starts. Example: pack starts at 0 with value 10, the next at 3 h with 16; gmt at 1 h gives
     * f1 = 1/3 and 12. A missing next interval yields pack's own value, a null pack NaN.
     */
    private fun findForecastTemperatureAt(gmt: Long, pack: ForecastInterval?): Float {
        var f1: Float
        if (pack == null) return Float.NaN
        val sPack = location.locationNotifier.forecast.getIntervals().let { it.getOrNull(it.indexOf(pack) + 1) }
        if (sPack == null) {
            return pack.weather.temperature.value
        }

        val gmtStart = pack.start
        f1 = (gmt - gmtStart).toFloat() / (sPack.start - gmtStart)
        // Out-of-range fractions are logged and clamped to 0..1.
        if (f1 < 0) {
            AppLogger.logException(IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"))
            f1 = 0f
        } else if (f1 > 1) {
            AppLogger.logException(IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"))
            f1 = 1f
        }

        return interpolate(pack.weather.temperature, sPack.weather.temperature, f1)
    }


    /**
     * Precedence: no sent info gives DEFAULT_SEASON_ID, then a sent resolved name wins, an empty
     * season map logs and gives summer, and otherwise the map entry at gmt is adjusted by the
     * current-weather value and the temperature range.
     */
    private fun findSeasonAt(gmt: Long): String {
        val moment = momentModel.location
        val temperatureRange = getTemperatureRange()
        val info = moment.sentInfo
        if (info == null) return DEFAULT_SEASON_ID

        var id = moment.sentResolvedName
        if (id != null) return id

        var night = false
        val seasonMap = checkNotNull(info.seasonMap)
        val seq = seasonMap.items
        if (seq.size == 0) {
            severe(RuntimeException("seq.size()=0, seasonMap=$seasonMap"))
            return "summer"
        }
        val index = seasonMap.findIndex(gmt)
        id = (seq.get(index) as SeasonEntry).seasonId
        val t1 = findCurrentTemperatureAt(gmt)
        if (t1 > 0) return "winter"
        // A winter entry with that value at exactly 0, or a range maximum of 5 or more, takes the
        // season of the map transition at gmt instead; a transition that is also winter becomes
        // naked.
        if ("winter" == id) {
            if (t1 == 0F || temperatureRange != null && checkNotNull(temperatureRange.max).value >= 5) {
                night = true
            }
            if (night) {
                val mapTransition = checkNotNull(seasonMap.findTransition(index, gmt))
                id = mapTransition.seasonId
                if ("winter" == id) return "naked"
                return id
            }
        }

        // Cold temperatures, or frost together with snowy weather, force winter
        if (temperatureRange != null) {
            // && binds tighter than ||, so the frost test needs both a minimum below -5 and snowy
            // or freezing weather, while a maximum of -2 or lower is enough alone.
            if (checkNotNull(temperatureRange.max).value <= -2 || checkNotNull(temperatureRange.min).value < -5 && hasSpecialWeather()) id =
                "winter"
        }
        return id
    }


    /**
     * Checks today's current weather when gmt is today, then each forecast interval from the one
     * covering gmt's local midnight up to, but not including, the one covering 24 hours later; if
     * either index is -1 only the current-weather check counts.
     */
    fun hasSpecialWeather(): Boolean {
        val info = location.requireSentInfo()
        val w = location.locationNotifier.forecast
        val ct = Settings.getLocalNow(info.timeZone)
        if (Settings.compareDays(ct, gmt) == 0L) {
            val notifier = location.locationNotifier.currentWeather
            if (notifier.isLoaded()) {
                val precipitationType = notifier.weather.sky.precipitation
                if (precipitationType.isSnow() || precipitationType.isFreezing()) return true
            }
        }

        val midnight = Settings.localToGmt(gmt, info.timeZone)
        val indexStart = w.findIntervalIndex(midnight)
        val indexEnd = w.findIntervalIndex(midnight + 86400000L)
        if (indexStart == -1 || indexEnd == -1) return false
        val forecastIntervals = w.intervals

        for (i in indexStart until indexEnd) {
            val forecastItem = forecastIntervals.get(i) as ForecastInterval
            val type = forecastItem.weather.sky.precipitation
            if (type.isSnow() || type.isFreezing()) return true
        }
        return false
    }


    /**
     * For today with forecast data, the range starts at the interval after the one covering now;
     * other days start at their zero hour converted to GMT. The forecast part is added only when
     * that start, shifted by zone times 3600000, is not after gmt plus one day. A same-day current
     * observation is then added, or becomes a one-point range.
     */
    private fun findTemperatureRange(gmt: Long): TemperatureRange? {
        if (gmt == 0L) throw IllegalStateException("date is NaN")
        val location = location
        val info = location.sentInfo

        if (info == null) {
            severe("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=${location.sentResolvedId}")
            return null
        }

        val zone = info.timeZone
        val gmtNow = Settings.getNowGmt()
        val forecast = location.locationNotifier.forecast
        val forecastIntervals = forecast.intervals
        var gmtStart: Long
        val ct = Settings.getLocalNow(zone)

        if (Settings.compareDays(ct, gmt) == 0L && !forecastIntervals.isEmpty()) {
            val index = forecast.findIntervalIndex(gmtNow) + 1
            // When now lies in the last interval there is no next one, so null is returned.
            if (index >= forecastIntervals.size) {
                severe("indexStart is out of bounds, indexStart=$index, forecastIntervals.size()=${forecastIntervals.size}, gmtNow=$gmtNow")
                return null
            }
            gmtStart = (forecastIntervals.get(index) as ForecastInterval).start
        } else {
            gmtStart = Settings.localToGmt(Settings.setHours(gmt, 0.0F), zone)
        }

        val gmtTomorrow = gmt + 86400000L
        var range: TemperatureRange? = null
        if ((zone * 3600000L).toLong() + gmtStart <= gmtTomorrow) {
            val gmtEnd = Settings.localToGmt(Settings.setHours(gmt, 23.983334f), zone)
            range = findTemperatureRangeBetween(gmtStart, gmtEnd)
            range?.applyTimeZone(zone)
        }

        val weather = location.locationNotifier.currentWeather

        if (weather.isLoaded()) {
            val weatherTime = weather.weather.time.value
            if (Settings.isNaN(weatherTime)) throw IllegalStateException("currentWeatherGmt is NaN")
            gmtStart = Settings.gmtToLocal(weatherTime, zone)
            if (Settings.compareDays(gmtStart, gmt) == 0L) {
                val temperature = weather.weather.temperature.value
                if (range == null) {
                    val point = TemperatureRange.Point(gmtStart, temperature)
                    range = TemperatureRange(point, point)
                } else {
                    range.add(gmtStart, temperature)
                }
            }
        }

        return range
    }


    /**
     * Linear blend a + value * (b - a), e.g. 10 and 16 at 0.5 give 13; NaN at either end gives
     * NaN.
     */
    private fun interpolate(a: Temperature, b: Temperature, value: Float): Float {
        val aValue = a.value
        val bValue = b.value
        return if (java.lang.Float.isNaN(aValue) || java.lang.Float.isNaN(bValue)) java.lang.Float.NaN else aValue + value * (bValue - aValue)
    }

    fun validate() {
        if (validated) return
        refresh()
        validated = true
    }


    /**
     * The timer exists only if setEnabled ever ran, and gmt falls back to 0.
     */
    fun dispose() {
        disposed = true
        setEnabled(false)

        if (timer != null) {
            timer!!.dispose()
        }

        gmt = 0L
    }

    /**
     * Adds interpolated values at both ends when they fall inside a forecast interval, plus each
     * interval start in between. An end outside the forecast is replaced by the first or last
     * interval; both outside, or a range whose min or max stays unset, gives null.
     */
    fun findTemperatureRangeBetween(gmtStart: Long, gmtEnd: Long): TemperatureRange? {
        val range = TemperatureRange(null, null)
        val forecast = location.locationNotifier.forecast
        val intervalList = forecast.intervals
        var indexStart = forecast.findIntervalIndex(gmtStart)
        var indexEnd = forecast.findIntervalIndex(gmtEnd)
        if (indexStart == -1 && indexEnd == -1) return null
        if (indexStart == -1) {
            indexStart = 0
        } else {
            val item0 = intervalList.get(indexStart) as ForecastInterval
            val temperature = findForecastTemperatureAt(gmtStart, item0)
            range.add(gmtStart, temperature)
            // The interval holding gmtStart began before it, so the loop starts at the next one;
            // if none follows, only the start point is returned.
            indexStart++
            if (indexStart == intervalList.size) {
                return range
            }
        }

        if (indexEnd == -1) {
            indexEnd = intervalList.size - 1
        } else {
            val item0 = intervalList.get(indexEnd) as ForecastInterval
            range.add(gmtEnd, findForecastTemperatureAt(gmtEnd, item0))
        }
        for (i in indexStart..indexEnd) {
            val w = intervalList.get(i) as ForecastInterval
            val ws = w.weather
            val wd = ws.temperature
            val temperature = wd.value
            range.add(w.start, temperature)
        }
        if (range.min == null || range.max == null) {
            severe("range.min or range.max is null, range=$range")
            return null
        }
        return range
    }


    val date: Long
        get() {
            return gmt
        }


    /**
     * A NaN date logs the enabled and disposed flags and throws; otherwise the season is computed
     * once per refresh and cached.
     */
    val seasonId: String
        get() {
            if (seasonOverride != null) return seasonOverride!!
            var id = cachedSeasonId
            if (id == null) {
                if (Settings.isNaN(gmt)) {
                    AppLogger.putBoolean("isEnabled", enabled)
                    AppLogger.putBoolean("isDisposed", disposed)
                    throw IllegalStateException("date is NaN")
                }
                id = findSeasonAt(gmt)
                cachedSeasonId = id
            }

            return id
        }


    /**
     * Built lazily from the day's date converted with the zone and cached until refresh(); without
     * sent info it returns null without caching.
     */
    fun getHumanDarkRiseSet(): RiseSetInfo? {
        val location = location
        val info = location.sentInfo ?: return null
        if (humanDarkRiseSet == null) {
            val zone = info.timeZone
            val sunGmt = Settings.localToGmt(gmt, zone)
            humanDarkRiseSet = RiseSetInfo(info.earthPosition, sunGmt, info.timeZone, "humanDark")
        }
        return humanDarkRiseSet
    }


    fun getSunRiseSet(): RiseSetInfo {
        val location = location
        val info = location.requireSentInfo()
        var result = sunRiseSet
        if (result == null) {
            val zone = info.timeZone
            val sunGmt = Settings.localToGmt(gmt, zone)
            result = RiseSetInfo(info.earthPosition, sunGmt, info.timeZone, "sunRiseSet")
            sunRiseSet = result
        }
        return result
    }


    /**
     * The flag is set before computing, so a null result is not retried until refresh().
     */
    fun getTemperatureRange(): TemperatureRange? {
        if (!temperatureRangeResolved) {
            temperatureRangeResolved = true
            temperatureRange = findTemperatureRange(gmt)
        }
        return temperatureRange
    }


    fun getDayIndex(): Int {
        return dayIndex
    }


    private fun getMoonRiseSet(): RiseSetInfo? {
        val info = location.sentInfo ?: return null
        if (moonRiseSet == null) {
            val moonGmt = Settings.localToGmt(gmt, info.timeZone)
            moonRiseSet = RiseSetInfo(info.earthPosition, moonGmt, info.timeZone, "moonRiseSet")
        }

        return moonRiseSet
    }


    fun isMoonUp(): Boolean {
        if (java.lang.Double.isNaN(moonAltitude)) updateMoonInfo()
        return moonUp
    }


    /**
     * Only the first call after a validation acts; getPendingDelta() also schedules the model's
     * validation.
     */
    fun invalidate() {
        if (!validated) return
        validated = false
        momentModel.moment.invalidate()
        momentModel.getPendingDelta().day = true
    }


    fun isDayFlagSet(flag: Int): Boolean {
        val info = checkNotNull(momentModel.location.sentInfo)
        return info.hasDayFlag(gmt, flag)
    }


    fun isWeekend(): Boolean {
        return dayIndex == 6 || dayIndex == 0
    }


    fun setSeason(value: String?) = setSeasonOverride(value)

    /**
     * Compares by reference, so an equal string in another instance still counts as a change.
     */
    fun setSeasonOverride(value: String?) {
        if (seasonOverride === value) return
        seasonOverride = value
        invalidate()
    }


    /**
     * The first call in either direction creates the DayWatcher and takes gmt from the moment's
     * date; later calls only add or remove the listeners.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) return

        enabled = value
        var timer = timer
        if (timer == null) {
            timer = DayWatcher(momentModel.moment)
            gmt = momentModel.moment.date
            this.timer = timer
        }

        if (!value) {
            momentModel.location.dispatcher.remove(momentListener)
            timer.onDayChange.removeListener(timeListener)
            return
        }

        momentModel.location.dispatcher.add(momentListener)
        timer.onDayChange.addListener(timeListener)
    }


    /**
     * Reading seasonId and getSunRiseSet() here computes and caches them, and throws under the
     * same conditions they do.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        builder.append("temperature range  ")
        builder.append(getTemperatureRange())
        builder.append("\nseasonId=")
        builder.append(seasonId)
        builder.append("\nSun...\n")
        builder.append(CacheBuster.indentText(getSunRiseSet().toString()))
        val moonRiseSet: RiseSetInfo? = getMoonRiseSet()
        if (getMoonRiseSet() != null) {
            builder.append("\nMoon...\n")
            builder.append(CacheBuster.indentText(moonRiseSet.toString()))
        }

        return builder.toString()
    }

    companion object {
        private val DEFAULT_SEASON_ID = "summer"
    }
}
