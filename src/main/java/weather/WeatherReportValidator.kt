package weather

import app.locale.ErrorMessages
import app.weather.WeatherState

/**
 * Compares the user's weather report with the provider's weather: they match when both have the
 * same precipitation.
 */
object WeatherReportValidator {
    fun formatReport(weather: WeatherState.Current): String {
        val mode = weather.precipitation.mode
        return if (mode == "no") ErrorMessages.getString("No precipitation") else ErrorMessages.getString(mode.replaceFirstChar { it.uppercase() })
    }

    fun matches(reported: WeatherState.Current, provider: WeatherState.Current): Boolean =
        reported.precipitation.mode == provider.precipitation.mode
}
