package app.location

import app.forecast.WeatherDelta

/**
 * Mutable flag set describing what to refresh. Every flag defaults to off and refreshWeather
 * defaults to null.
 */
class RefreshFlags {
    @JvmField
    var refreshAll: Boolean = false
    @JvmField
    var switched = false
    @JvmField
    var refreshInfo = false
    @JvmField
    var refreshHome = false
    @JvmField
    var refreshWeather: WeatherDelta? = null

    override fun toString(): String {
        var res =
            "all=" + refreshAll + "\ninfo=" + refreshInfo + "\nweather=" + refreshWeather + "\nhome=" + refreshHome + "\nswitched=" + switched

        return res
    }
}
