package icons

/** The name prefix of the weather icon drawables the widgets show. */
class Prefixes {
    fun getWeatherIconPrefix(): String = "weather_icon_"

    companion object {
        @JvmField
        val instance = Prefixes()
    }
}
