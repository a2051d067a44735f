package app.weather.settings

/**
 * The kinds of rows in the weather settings lists.
 */
enum class ItemType {
    TYPE_HEADER,
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_ERROR,
    TYPE_ADD_CUSTOM_WEATHER_STATION,
}
