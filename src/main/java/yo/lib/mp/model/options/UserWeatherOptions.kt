package yo.lib.mp.model.options

import yo.core.options.OptionsGroup

object UserWeatherOptions : OptionsGroup("userWeather")
