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

fun ListItemBase.getProviderId(): String = providerId

fun ListItemBase.setWeatherInfo(value: WeatherInfo?) {
    weatherInfo = value
}

fun TaggedText.setFlagged(value: Boolean) {
    flagged = value
}

/** The row is the one chosen (its flag). */
@get:JvmName("selectedFlag") @set:JvmName("selectedFlag")
var TaggedText.isSelected: Boolean
    get() = flagged
    set(value) {
        flagged = value
    }

fun TaggedText.isSelected(): Boolean = flagged

fun TaggedText.setSelected(value: Boolean) {
    flagged = value
}
