package app.defaults

import time.TimeUtil

/**
 * What a location controller sends while it has no location info of its own.
 */
object LocationDefaults {
    /**
     * The device's own time zone offset in hours.
     */
    @JvmStatic
    fun defaultValue(): Float = TimeUtil.getUtcOffset() / 3600000f
}
