package app.weather

/**
 * The weather a landscape shows. The model keeps one for debugging (YoModel.debugWeather).
 */
class WeatherState
