package landscape.creature

import app.weather.WeatherState
import landscape.LandscapeView

/**
 * Where creatures live: the landscape view that shows them and the weather they feel.
 */
class CreatureContext(private val view: LandscapeView?) {
    fun landscapeView(): LandscapeView? = view

    fun weatherState(): WeatherState? = view?.getContext()?.weather
}
