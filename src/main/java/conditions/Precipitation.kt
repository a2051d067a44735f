package conditions

/**
 * The precipitation of a weather: its [mode] ("no", "rain", "snow", "hail"...).
 */
class Precipitation {
    var mode = "no"

    /** The chance of precipitation, 0..1; NaN when the forecast gives none. */
    var chance = Float.NaN

    fun isChanceDefined(): Boolean = !chance.isNaN()

    fun isRain(): Boolean = mode == "rain"
}
