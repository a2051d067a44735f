package weather

import app.weather.WeatherState

/**
 * The weather the user reported last, kept until the report's feedback is shown.
 */
object WeatherReportState {
    @JvmField
    var reportedWeather: WeatherState.Current? = null
}
