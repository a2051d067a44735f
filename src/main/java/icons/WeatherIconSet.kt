package icons

import yo.app.R

/**
 * The weather icons: drawables weather_icons_color_large_00 to _07, whose ids follow each other,
 * so an icon's index (IconMapper) is an offset from the first.
 */
object WeatherIconSet {
    fun baseResId(): Int = R.drawable.weather_icons_color_large_00

    fun prefix(): Int = baseResId()
}

typealias IconResources = WeatherIconSet
