package app.weather.settings

/**
 * The constructor's name becomes the content, so displayName reads back the shown text and gives
 * "" when content is null.
 */
abstract class ListItemBase(type: ItemType, val providerId: String, name: String, var providerCode: String?): TaggedText(type) {
    val displayName: String
        get() = content?.toString() ?: ""
    var weatherInfo: WeatherInfo? = null

    /** The weather station the provider reports from, shown under its name; null for none. */
    var stationName: String? = null

    init {
        content = name
    }

    override fun toString(): String {
        return super.toString() + ", id=$providerId, type=$type, name=$displayName, w=$weatherInfo"
    }
}
