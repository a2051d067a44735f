package app.forecast

/**
 * What changed in a location's weather; the payload of a weather change event, kept in
 * RefreshFlags.refreshWeather.
 */
class WeatherDelta
