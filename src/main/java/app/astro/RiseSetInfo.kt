package app.astro

import app.time.Settings
import k5.SunMoonState
import k5.SunMoonStateComputer

/**
 * When the sun (kind "sunRiseSet"), the dusk ("humanDark": the sun 6 degrees down) or the moon
 * ("moonRiseSet") rises and sets at [place] on the day of [gmt]; NaN-free: 0 when it does not
 * happen that day. Found by stepping through the day ten minutes at a time.
 */
class RiseSetInfo(place: SunMoonState, gmt: Long, zoneHours: Float, val kind: String) {
    var riseGmt = 0L
        private set
    var setGmt = 0L
        private set

    init {
        val computer = SunMoonStateComputer()
        val threshold = if (kind == "humanDark") SunAltitudes.map.getValue("civilianTwilight") else SunAltitudes.map.getValue("horizon")
        val start = Settings.localToGmt(Settings.startOfDay(Settings.gmtToLocal(gmt, zoneHours)), zoneHours)
        var previous = Double.NaN
        var t = start
        while (t <= start + DAY_MS) {
            computer.setTime(t)
            val state = computer.compute(place)
            val altitude = if (kind == "moonRiseSet") state.moon.altitude else state.sun.altitude
            if (!previous.isNaN()) {
                if (previous < threshold && altitude >= threshold && riseGmt == 0L) riseGmt = t
                if (previous >= threshold && altitude < threshold && setGmt == 0L) setGmt = t
            }
            previous = altitude
            t += STEP_MS
        }
    }

    override fun toString(): String = "$kind: rise=${Settings.formatTimestamp(riseGmt)}, set=${Settings.formatTimestamp(setGmt)}"

    companion object {
        private const val STEP_MS = 10 * 60 * 1000L
        private const val DAY_MS = 24 * 3600 * 1000L
    }
}
