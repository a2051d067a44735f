package loading

/** The load of a station's weather, as its card shows it. */
typealias LoadResult = result.LoadResult<app.weather.settings.WeatherInfo>
