package app.time

import rs.core.event.Event
import rs.core.event.ObservableValue
import t5.Clock

/**
 * A moment at a place: the time shown (live, following the clock, or fixed by the user), the
 * place's zone offset in hours (the location's "sent value") and the time scale. update() announces a change made
 * since the last one on [onChange].
 */
class WorldTime() {
    val onChange = ObservableValue<Event>()
    private var live = true
    private var fixedGmt = 0L
    private var zoneOffsetHours = 0f
    private var moving = false
    private var changed = true

    /**
     * A fixed time at a zone (hours from GMT), such as an alert's start or end.
     */
    constructor(gmt: Long, zoneOffsetHours: Float) : this() {
        live = false
        fixedGmt = gmt
        this.zoneOffsetHours = zoneOffsetHours
    }

    fun isLive(): Boolean = live

    /** The local time, ms. */
    fun getTimeMs(): Long = getLocalTime()

    /** The zone offset, hours. */
    fun getTimeZone(): Float = zoneOffsetHours

    /** Whether the zone is the device's own at this moment. */
    fun isDeviceTimeZone(): Boolean =
        java.util.TimeZone.getDefault().getOffset(getGmt()) == (zoneOffsetHours * 3600000f).toInt()

    fun isPast(): Boolean = getGmt() < Clock.now()

    fun isFuture(): Boolean = getGmt() > Clock.now()

    /**
     * Within the next [SOON_MS].
     */
    fun isSoon(): Boolean = isFuture() && getGmt() - Clock.now() <= SOON_MS

    fun formatTime(): String = Settings.formatTime(getLocalTime())

    fun formatDateTime(): String = Settings.formatDate(getLocalTime()) + " " + Settings.formatTime(getLocalTime())

    /**
     * Back to the live time.
     */
    fun setLive() {
        if (live) return
        live = true
        changed = true
    }

    /**
     * How fast the moment's time runs against the clock (1 for real time).
     */
    var timeScale = 1f
        private set

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    fun assign(other: WorldTime) {
        live = other.live
        fixedGmt = other.fixedGmt
        zoneOffsetHours = other.zoneOffsetHours
        moving = other.moving
        timeScale = other.timeScale
        changed = true
    }

    /**
     * The place moves with the device (its offset may change as it travels).
     */
    fun setSentMoving(value: Boolean) {
        if (moving == value) return
        moving = value
        changed = true
    }

    /** The place's zone offset in hours. */
    fun getSentValue(): Float = zoneOffsetHours

    fun setSentValue(hours: Float) {
        if (zoneOffsetHours == hours) return
        zoneOffsetHours = hours
        changed = true
    }

    fun getGmt(): Long = if (live) Clock.now() else fixedGmt

    fun setGmt(value: Long) {
        live = false
        fixedGmt = value
        changed = true
    }

    /**
     * The time at the place, as milliseconds of a clock that runs in its zone.
     */
    fun getLocalTime(): Long = getGmt() + (zoneOffsetHours * 3600000f).toLong()

    fun setLocalTime(value: Long) {
        setGmt(value - (zoneOffsetHours * 3600000f).toLong())
    }

    /** Sets the time (its local time, as getTimeMs reads it). */
    fun setTime(value: Long) = setLocalTime(value)

    /** Tells the listeners of the change made, if any. */
    fun commit() = update()

    /**
     * The moment falls on the place's today (by its local date).
     */
    fun isToday(): Boolean = localDaysFromNow() == 0L

    fun isTomorrow(): Boolean = localDaysFromNow() == 1L

    private fun localDaysFromNow(): Long {
        val offsetMs = (zoneOffsetHours * 3600000f).toLong()
        return Math.floorDiv(getLocalTime(), DAY_MS) - Math.floorDiv(Clock.now() + offsetMs, DAY_MS)
    }

    /**
     * The moment's GMT time.
     */
    val date: Long
        get() = getGmt()

    fun invalidate() {
        changed = true
    }

    fun update() {
        if (!changed) return
        changed = false
        onChange.dispatch(Event("change"))
    }

    override fun toString(): String = "live=$live, gmt=${getGmt()}, zoneOffsetHours=$zoneOffsetHours, moving=$moving"

    private companion object {
        const val DAY_MS = 86400000L
        const val SOON_MS = 6 * 3600000L
    }

}
