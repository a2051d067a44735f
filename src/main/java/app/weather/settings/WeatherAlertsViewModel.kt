/*
 * Loads the cached current-weather record for one location id, publishes its alert report and area
 * name, and enables each listed alert that has not expired. Results arriving after onDispose are
 * dropped through the disposed flag.
 */
package app.weather.settings

import app.alerts.AlertResponse
import app.alerts.AlertResponse as WeatherAlertReport
import app.locale.ErrorMessages
import app.weather.WeatherManager
import app.logging.AppLogger
import rs.core.event.ObservableValue
import rs.core.event.ObservableValue as ResultValue
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import weather.cache.CurrentWeatherRecord
import weather.cache.WeatherCacheRecordLoadTask

class WeatherAlertsViewModel : ViewModel() {
    val title = ErrorMessages.getString("Weather Alerts")
    val alertsMessage = ResultValue<String?>(null)
    val alertsState = ObservableValue<WeatherAlertReport?>()

    private var abstractId: String? = null
    private var disposed = false

    fun loadAlerts(abstractId: String) {
        this.abstractId = abstractId
        val request = WeatherManager.createDownloadTask(abstractId, "current")
        val task = WeatherCacheRecordLoadTask(request)
        task.setOnFinishCallbackFun { onAlertRecordLoaded(it) }
        task.start()
    }

    /**
     * alertsMessage is cleared first and set to the area name only on success, while alertsState
     * is published even when the report is null. A record that is not a CurrentWeatherRecord
     * throws on the cast, and an alert id unknown to alertInfos throws IllegalStateException. The
     * alert infos are saved once, after the loop.
     */
    private fun onAlertRecordLoaded(event: TaskEvent) {
        val task = event.task as WeatherCacheRecordLoadTask
        val record = task.record
        if (disposed) return
        alertsMessage.value = null
        if (record == null) {
            AppLogger.logError(IllegalStateException("record is null"))
            return
        }

        record as CurrentWeatherRecord
        val alertReport = record.alertReport
        alertsState.value = alertReport
        if (alertReport == null) {
            AppLogger.logError(IllegalStateException("alertReport is null"))
            return
        }

        alertsMessage.value = alertReport.area.name
        val alertInfos = WeatherManager.alertInfos
        for (alert in alertReport.alerts) {
            if (alert.isExpired) continue
            val alertInfo = checkNotNull(alertInfos.byId[alert.id])
            alertInfo.enabled = true
            alertInfo.update()
        }
        alertInfos.save()
    }

    override fun onDispose() {
        disposed = true
    }
}
