package weather

/**
 * The icon of a weather: its index among the weather icons, by day or by night; the default icon
 * when the weather gives neither sky nor precipitation.
 */
class WeatherProcessor {
    private val iconMapper = IconMapper()

    fun process(weather: Weather, night: Boolean): Int {
        val index = iconMapper.getIconIndex(weather, night)
        return if (index == -1) WeatherDefaults.defaultState() else index
    }
}
