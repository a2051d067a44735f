/*
 * Loads one weather alert and reports it through signals. load builds a current-weather request
 * for the given id and runs a WeatherCacheRecordLoadTask. Its finish callback, loadAlert, picks
 * the alert with the matching id from the record's alert report, dispatches the whole report and
 * sets the subtitle to the provider's name. It then marks that alert as seen in
 * WeatherManager.alertInfos and saves them.
 */
package app.weather.settings

import app.alerts.Alert
import app.alerts.AlertResponse
import app.locale.ErrorMessages
import app.logging.AppLogger
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import app.weather.WeatherManager
import weather.cache.CurrentWeatherRecord
import weather.cache.WeatherCacheRecordLoadTask
import rs.core.task.Task2

class WeatherAlertsController : ViewModel() {
    private var alertId: String? = null
    private var abstractId: String? = null
    private var alert: Alert? = null

    fun getAlert() : Alert? {
        return alert
    }
    
    private var disposed = false

    val subtitleSignal: ObservableValue<String?> = ObservableValue(null)

    val reportSignal: ObservableValue<AlertResponse?> = ObservableValue()

    val title: String = ErrorMessages.get("Weather Alerts")

    /**
     * Does nothing after dispose. The subtitle is cleared before the checks, so a missing record
     * or report leaves it null; both cases are logged, not thrown. A report without the alert id
     * is still dispatched, with alert left null.
     */
    private fun loadAlert(alertId: String, event: TaskEvent) {
        val weatherLoadTask = event.getTask() as WeatherCacheRecordLoadTask
        val cacheRecord = weatherLoadTask.getRecord()

        if (disposed) {
            return
        }

        subtitleSignal.setValue(null)

        if (cacheRecord == null) {
            AppLogger.logException(IllegalStateException("record is null"))
            return
        }

        val alertResponse = (cacheRecord as CurrentWeatherRecord).alertReport
        alert = alertResponse?.getAlerts()?.find { alert -> alert.getId() == alertId }
        reportSignal.dispatch(alertResponse)

        if (alertResponse != null) {
            subtitleSignal.setValue(alertResponse.provider.name)
            val weatherCache = WeatherManager.alertInfos
            val cacheEntry = weatherCache.byId[alertId]
            // An alert id with no entry in alertInfos throws here, after the report has already
            // been dispatched.
            if (cacheEntry == null) {
                throw IllegalStateException("Required value was null.")
            }
            cacheEntry.setSeen(true)
            cacheEntry.update()
            weatherCache.save()
            return
        }
        AppLogger.logException(IllegalStateException("alertReport is null"))
    }

    /**
     * The task is not stored, so calling load again starts a second task without stopping the
     * first.
     */
    fun load(abstractId: String, alertId: String) {
        this.abstractId = abstractId
        this.alertId = alertId
        val req = WeatherManager.createRequest(abstractId, "current")
        val task = WeatherCacheRecordLoadTask(req)
        task.setOnFinishCallbackFun { event -> loadAlert(alertId, event) }
        task.start()
    }

    override fun onDispose() {
        disposed = true
    }
}

/**
 * The alert shown, once loaded (getAlert).
 */
val WeatherAlertsController.alert: Alert?
    get() = getAlert()
