package app.forecast

import app.alerts.AlertResponse
import app.core.AppContext
import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject
import app.location.LocationController
import app.location.LocationQuery
import app.weather.WeatherManager
import app.weather.WeatherRequest
import cache.WeatherStorage
import locationweather.AlertEvents
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.task.Task2
import weather.Weather
import weather.cache.WeatherCacheRecordLoadTask

/**
 * The weather of a location controller's location: the weather now ([currentWeather]) and the
 * [forecast], each read from the weather cache and kept up to date by its watcher's updater.
 * [signal] tells the controller's weather listeners (DeltaEvents with a WeatherDelta, on the
 * controller's thread) that the weather may have changed: the selection moved to another
 * location, its info changed, or a new record came.
 */
class LocationNotifier(private val location: LocationController) {
    private val signal = ObservableValue<Event>()
    private var disposed = false
    private var currentRequest: WeatherRequest? = null

    /**
     * The weather is the landscape's: its loads are landscape tasks.
     */
    @JvmField
    var value = false

    /**
     * The weather now at the location (the current-weather record's); read on the controller's
     * thread.
     */
    class CurrentWeather {
        val weather = Weather()

        fun isLoaded(): Boolean = weather.time.value != 0L

        /** Takes the weather from a current-weather document. */
        fun parseJson(json: JsonObject) = weather.readJson(json)

        /** The time of the weather. */
        val time: Long
            get() = weather.time.value
    }

    val currentWeather = CurrentWeather()

    val current: CurrentWeather
        get() = currentWeather

    /** The weather is the landscape's (value). */
    val context: Boolean
        get() = value

    /**
     * The weather alerts at the location (the current record's "alerts"); main thread.
     */
    var alertInfo: AlertResponse? = null
        private set

    /** Dispatched with the alerts when they come (main thread). */
    val alertReportEvents = ObservableValue<AlertResponse>()

    /** The weather now changed (controller's thread). */
    val alertEvents = AlertEvents()

    private val forecastLazy = lazy { ForecastWeather(location) }

    val forecast: ForecastWeather by forecastLazy

    /**
     * Starts and stops the updates of one kind of weather.
     */
    class Watcher(private val updater: () -> WeatherUpdater) {
        fun setUpdatesEnabled(enabled: Boolean) {
            updater().setRunning(enabled)
        }
    }

    private val currentUpdaterLazy = lazy { WeatherUpdater(location).also { it.name = "current/" + location.clientKey } }
    private val currentUpdater: WeatherUpdater by currentUpdaterLazy

    /** The updates of the weather now. */
    val weatherWatcher = Watcher { currentUpdater }

    /** The updater of the weather now. */
    val weather: WeatherUpdater
        get() = currentUpdater

    /** The updates of the forecast. */
    val momentWatcher = Watcher { forecast.getDelegateValue() }

    private val cacheListener = EventListener<WeatherStorage.WeatherCacheChangeEvent> { event ->
        val request = currentRequest
        if (request != null && event.requestId == "current" && event.locationId == request.locationId) loadCurrent(request)
    }

    init {
        AppContext.mainThreadController.post {
            if (!disposed) WeatherManager.getWeatherStorage().onChange.add(cacheListener)
        }
    }

    fun signal(): ObservableValue<Event> = signal

    /** The weather now is loaded: its updater runs and fetches it when it is due. */
    fun load(background: Boolean, delay: Int, force: Boolean) = weatherWatcher.setUpdatesEnabled(true)

    /**
     * The selected location's info changed (main thread).
     */
    fun onLocationInfoChanged(delta: LocationQuery) {
        notifyLocationChanged()
    }

    /**
     * The selection changed (main thread): the weather of the new location is read from the cache,
     * its updates go to it, and the weather listeners hear of it on the controller's thread.
     */
    fun notifyLocationChanged() {
        val id = location.getSelectedId()
        if (id != null && !disposed) {
            val request = WeatherManager.createRequest(id, "current")
            request.clientItem = location.clientItem
            currentRequest = request
            loadCurrent(request)
            location.getThreadController().post { if (!disposed) currentUpdater.setRequest2(request) }
            if (forecastLazy.isInitialized()) forecast.forceUpdate()
        }
        postChange()
    }

    private fun loadCurrent(request: WeatherRequest) {
        val task = WeatherCacheRecordLoadTask(request)
        task.isLandscapeTask = value
        task.onFinishCallback = Task2.FinishCallback {
            val record = task.getRecord()
            val json = record?.weather
            if (disposed || currentRequest !== request) return@FinishCallback
            val alerts = AlertResponse.parse(request.locationId, JsonHelper.getObject(json, "alerts"))
            alertInfo = alerts
            if (alerts != null) {
                WeatherManager.alertInfos.add(alerts)
                alertReportEvents.dispatch(alerts)
            }
            location.getThreadController().post {
                if (disposed || currentRequest !== request) return@post
                currentWeather.weather.readJson(json)
                currentWeather.weather.relevant = record != null && !record.isExpired()
                alertEvents.changeEvent.dispatch(Event(Event.defaultType()))
                postChange()
            }
        }
        task.start()
    }

    private fun postChange() {
        location.getThreadController().post {
            if (disposed) return@post
            val delta = WeatherDelta()
            delta.changed = true
            signal.dispatch(DeltaEvent(Event.defaultType(), delta))
        }
    }

    /**
     * On the controller's thread.
     */
    fun dispose() {
        disposed = true
        signal.removeAll()
        if (forecastLazy.isInitialized()) forecast.stop()
        if (currentUpdaterLazy.isInitialized()) currentUpdater.dispose()
        AppContext.mainThreadController.post { WeatherManager.getWeatherStorage().onChange.remove(cacheListener) }
    }
}
