package weather

/**
 * What a weather card shows before, or without, a weather.
 */
object WeatherDefaults {
    /** The icon of an unknown weather: overcast (IconMapper's index 3). */
    fun defaultState(): Int = 3
}
