package yo.host.worker

import androidx.work.Data

/**
 * A user's weather report as the report work carries it: its values by parameter name, observed
 * at "utc_observed" (GMT ms).
 */
class WeatherRequestLoadTaskOptions(val values: Map<String, Any?>) {
    val gmt: Long
        get() = values["utc_observed"] as? Long ?: 0L

    fun toData(): Data = Data.Builder().putAll(values).build()

    companion object {
        @JvmStatic
        fun fromData(data: Data): WeatherRequestLoadTaskOptions = WeatherRequestLoadTaskOptions(data.keyValueMap)
    }
}
