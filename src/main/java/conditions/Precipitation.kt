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

    /** Something falls: rain, snow or hail. */
    fun isFalling(): Boolean = mode != "no"

    fun isActive(): Boolean = isFalling()

    fun isSnow(): Boolean = mode == "snow"

    /** How hard it falls, 0..1: the forecast gives no amount, so anything falling counts as 1. */
    fun getIntensity(): Float = if (isFalling()) 1f else 0f
}
