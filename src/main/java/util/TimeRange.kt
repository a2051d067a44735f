package util

import time.TimeUtil

/**
 * A span of GMT time [start, end).
 */
class TimeRange(var start: Long, var end: Long) {
    fun contains(time: Long): Boolean = time >= start && time < end

    override fun toString(): String = TimeUtil.formatGmt(start) + " - " + TimeUtil.formatGmt(end)
}
