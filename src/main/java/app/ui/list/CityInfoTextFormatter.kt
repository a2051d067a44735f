/*
 * Builds the provider text for a location. The current part shows station info when a station is
 * set, otherwise the current provider's name. `getDescription` joins the current and forecast
 * parts with " / ". It collapses to a single localized "Default" only when there is no current
 * provider, no forecast provider and no station.
 */
package app.ui.list

import android.text.SpannableStringBuilder
import app.display.formatStationInfo
import app.location.LocationInfo
import app.weather.WeatherManager
import app.locale.localize

class CityInfoTextFormatter(private val cityInfo: LocationInfo) {

    /**
     * When a station exists, `providerId` is not used.
     */
    fun getCurrentDescription(): CharSequence {
        val providerId = cityInfo.getProviderId("current")
        return SpannableStringBuilder().apply {
            val station = cityInfo.station

            append(
                if (station != null) {
                    formatStationInfo(station)
                } else {
                    describeOrDefault(providerId)
                }
            )
        }
    }

    fun getDescription(): CharSequence {
        return SpannableStringBuilder().apply {
            val current = cityInfo.getProviderId("current")
            val forecast = cityInfo.getProviderId("forecast")
            // Example: current is null, forecast is "x" and there is no station. The result is
            // "Default / " followed by the name of "x".
            if (current == null && forecast == null && cityInfo.station == null) {
                append("Default".localize())
            } else {
                append(getCurrentDescription())
                append(" / ")
                append(describeOrDefault(forecast))
            }
        }
    }

    /**
     * A null id gives the localized "Default". An id with no known provider name gives an empty
     * string, which can leave the text ending in " / ".
     */
    private fun describeOrDefault(currentId: String?): String {
        return if (currentId == null)
            "Default".localize()
        else
            WeatherManager.getProviderName(currentId) ?: ""
    }
}
