package yo.host.service

import android.content.Intent
import androidx.core.content.ContextCompat
import app.tasks.Host
import app.weather.WeatherManager
import cache.WeatherStorage
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.log
import yo.lib.mp.model.YoModel

/**
 * Runs the ongoing notification's service while the options' switch is on, and refreshes the
 * notification when the home's weather or the options change.
 */
class OngoingServiceController {
    /**
     * The service runs and its notification shows.
     */
    var isStarted = false
        private set

    /**
     * Dispatched when the ongoing notification is switched on or off.
     */
    val onSwitch = ObservableValue<Event>()

    private val optionsListener = EventListener<Any?> { validate() }

    private val weatherListener = EventListener<WeatherStorage.WeatherCacheChangeEvent> { event ->
        if (event.requestId == "current" && event.locationId == YoModel.locationManager.resolveId("#home")) update()
    }

    fun hasOngoingNotification(): Boolean = isStarted

    fun start() {
        if (OngoingNotificationService.debug) log("OngoingServiceController", "start()")
        YoModel.options.optionsChanged.add(optionsListener)
        WeatherManager.getWeatherStorage().onChange.add(weatherListener)
        validate()
    }

    /**
     * The weather changed: the notification shows it again.
     */
    fun update() {
        refresh()
    }

    fun refresh() {
        if (OngoingNotificationService.debug) log("OngoingServiceController", "refresh(), started=$isStarted")
        validate()
        if (isStarted) Host.statusNotifier?.post(Host.getContext())
    }

    /**
     * Starts or stops the service to match the options' switch.
     */
    private fun validate() {
        val enabled = YoModel.options.isOngoingNotificationEnabled()
        if (enabled == isStarted) return
        isStarted = enabled
        val context = Host.getContext()
        val intent = Intent(context, OngoingNotificationService::class.java)
        if (enabled) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.stopService(intent)
        }
        onSwitch.dispatch(Event("ongoingSwitch"))
    }
}
