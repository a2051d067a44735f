package app.forecast

/**
 * What changed in a location's weather; the payload of a weather change event, kept in
 * RefreshFlags.refreshWeather.
 */
class WeatherDelta {
    /**
     * The weather changed as a whole.
     */
    @JvmField
    var changed = false
}
