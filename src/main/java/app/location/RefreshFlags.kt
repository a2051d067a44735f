/*
 * Holds public flags that describe what a location change requires to be refreshed. Every field
 * starts false or null.
 */
package app.location

import app.forecast.WeatherDelta

class RefreshFlags {
    @JvmField
    var refreshAll: Boolean = false

    /**
     * Alias for refreshAll, so reading or writing either one uses the same value.
     */
    var all: Boolean
        get() = refreshAll
        set(value) {
            refreshAll = value
        }
    @JvmField
    var switched = false
    @JvmField
    var refreshInfo = false
    @JvmField
    var refreshHome = false
    @JvmField
    var refreshWeather: WeatherDelta? = null

    /**
     * The change comes from a new selection, which subscribes the controller to the location.
     */
    @JvmField
    var subscribed = false

    /**
     * Lists each flag except subscribed, one per line.
     */
    override fun toString(): String {
        var res =
            "all=" + refreshAll + "\ninfo=" + refreshInfo + "\nweather=" + refreshWeather + "\nhome=" + refreshHome + "\nswitched=" + switched

        return res
    }
}
