package conditions

/**
 * The precipitation of a weather: its [mode] ("no", "rain", "snow", "hail"...).
 */
class Precipitation {
    var mode = "no"

    fun isRain(): Boolean = mode == "rain"
}
