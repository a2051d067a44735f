package app.forecast

import app.time.ResultCallback
import app.time.Settings

/**
 * The lowest and highest temperature of a span of time, with when each comes; add() widens it.
 */
class TemperatureRange(var min: ResultCallback?, var max: ResultCallback?) {
    fun add(time: Long, value: Float) {
        if (value.isNaN()) return
        if (min.let { it == null || value < it.value }) min = ResultCallback(time, value)
        if (max.let { it == null || value > it.value }) max = ResultCallback(time, value)
    }

    /**
     * Moves the times from GMT to the local time of a place [zoneHours] hours off GMT.
     */
    fun applyTimeZone(zoneHours: Float) {
        min?.let { it.time = Settings.gmtToLocal(it.time, zoneHours) }
        max?.let { if (it !== min) it.time = Settings.gmtToLocal(it.time, zoneHours) }
    }

    override fun toString(): String = "min=$min, max=$max"
}
