/*
 * Keeps the WorkManager weather download works in line with what currently shows weather: the
 * ongoing notification, the wallpaper activity and location widgets. start runs revalidate once,
 * then subscribes to notification switches, activity changes, widget changes, remote config and
 * options, and each of these calls revalidate again. revalidate builds the wanted items keyed by
 * "abstractId/requestId", cancels unfinished tagged works outside that set and passes the wanted
 * items to WeatherDownloadWorker.enqueueWork. homeNeeded and forecastNeeded record whether the
 * home location needed current data or a forecast in the last pass.
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.WorkManager
import forecast.ForecastOptions
import app.tasks.Host
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.UUID
import app.location.LocationId
import app.location.LocationIds
import app.logging.AppLogger
import rs.core.event.EventListener
import rs.core.log
import util.Assertions
import yo.lib.mp.model.YoModel

class WeatherDownloadWorksController {
    /**
     * Cleared by onRemoteConfigChanged when remote config allows aggressive background download
     * and also sets the disabling flag.
     */
    private var enabled = true
    /**
     * Both flags are reset at the start of each enabled revalidate pass and set again as items are
     * added.
     */
    var homeNeeded = false
        private set
    var forecastNeeded = false
        private set

    private val ongoingNotificationListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val ongoing = Host.instance.ongoingService
            log("WeatherDownloadWorksController.onOngoingNotificationSwitch(), b=" + ongoing?.hasOngoingNotification())
            revalidate()
        }
    }

    private val wallpaperListener: () -> Unit = {
        onWallpaperChanged()
    }

    private val widgetListener: () -> Unit = {
        onWidgetInfosChanged()
    }

    private val remoteConfigListener: () -> Unit = {
        onRemoteConfigChanged()
    }

    private fun onRemoteConfigChanged() {
        enabled = !(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed() && YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed"))
        revalidate()
    }

    private fun onWallpaperChanged() {
        log("onWallpaperInstalledSwitch(), b=" + Host.instance.hasActivity())
        revalidate()
    }

    private fun onWidgetInfosChanged() {
        log("onWidgetInfosChange()")
        revalidate()
    }

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            revalidate()
        }
    }

    /**
     * The key follows the same "id/request" pattern as uniqueWorkName, so the map holds at most
     * one item per work.
     */
    private class WorkItem(val abstractLocationId: String, val requestId: String, val clientItem: String) {
        val key: String
            get() = abstractLocationId + "/" + requestId
    }

    // Cancels the works that are no longer needed and enqueues the needed ones
    private fun revalidate() {
        val host = Host.instance
        val workManager: WorkManager = WorkManager.getInstance(host.context)
        val cache = host.model
        val infoManager = cache.locationManager
        // The get() calls here and below block the calling thread until WorkManager answers.
        val workInfos = workManager.getWorkInfosByTag("weather_download").get()
        // When disabled, all unfinished works are cancelled and nothing new is
        // enqueued.
        if (!enabled) {
            for (info in workInfos) {
                // Finished works are skipped because there is nothing left to cancel.
                if (!info.state.isFinished) {
                    workManager.cancelWorkById(info.id)
                }
            }
            return
        }

        val items = HashMap<String, WorkItem>()

        val ongoingService = host.ongoingService
        val haveOngoingNotification: Boolean = ongoingService?.hasOngoingNotification() ?: false

        log("WeatherDownloadWorksController.validateWorks()" + ", haveOngoingNotification=" + haveOngoingNotification)
        val wallpaperActive: Boolean = host.hasActivity()
        homeNeeded = false
        forecastNeeded = false
        val needCurrent = haveOngoingNotification || wallpaperActive
        if (needCurrent) {
            // When the wallpaper activity is present it wins over the notification as the client
            // item.
            val clientItem = if (wallpaperActive) "wallpaper" else "notification"
            homeNeeded = true

            var item = WorkItem("#home", "current", clientItem)
            items[item.key] = item

            if (ForecastOptions.isEnabled()) {
                forecastNeeded = true
                item = WorkItem("#home", "forecast", clientItem)
                items[item.key] = item
            }
        }

        val locationWidgets = cache.widgetLocations.getItems()
        for (locationWidget in locationWidgets) {
            val viewType = locationWidget.viewType

            val isHome = locationWidget.locationId == "#home"
            if (isHome) {
                homeNeeded = true
            }
            val abstractId = LocationIds.toAbstractId(locationWidget.locationId)
            var key: String = abstractId + "/" + "current"
            // An existing entry is kept, so if "#home/current" was already added for "wallpaper",
            // its widget keeps that client item.
            items[key] = items[key] ?: WorkItem(abstractId, "current", "widget")

            // Widgets with view types 3 and 6 also need a forecast work for their location.
            if (viewType == 3 || viewType == 6) {
                if (isHome) {
                    forecastNeeded = true
                }
                key = abstractId + "/" + "forecast"
                val item: WorkItem = items[key] ?: WorkItem(abstractId, "forecast", "widget")
                items[key] = item
            }
        }

        // Collects the ids of every work, in any state, registered under a wanted unique name.
        val validInfos = LinkedHashSet<UUID>()

        for ((_, value) in items.entries) {
            val uniqueWorkName: String = WeatherDownloadWorker.Companion.uniqueWorkName(value.abstractLocationId, value.requestId)
            val uniqueWorkInfos = workManager.getWorkInfosForUniqueWork(uniqueWorkName).get()
            for (workInfo in uniqueWorkInfos) {
                validInfos.add(workInfo.id)
            }
        }

        for (workInfo in workInfos) {
            var isValid = validInfos.contains(workInfo.id)
            if (!isValid) {
                // A work is cancelled only when it is neither wanted nor already finished.
                isValid = workInfo.state.isFinished
            }
            if (isValid) {
                continue
            }
            workManager.cancelWorkById(workInfo.id)
            log("work cancelled $workInfo")
        }

        if (Assertions.enabled) {
            val it: Iterator<*> = items.entries.iterator()
            while (it.hasNext()) {
                val value = (it.next() as Map.Entry<String, WorkItem>).value

                val locationInfo = LocationId.findInfo(infoManager.resolveId(value.abstractLocationId))
                // A wanted item whose location cannot be resolved is logged with its parameters
                // and is not enqueued.
                if (locationInfo == null) {
                    AppLogger.putParam("locationId", value.abstractLocationId)
                    AppLogger.putParam("clientItem", value.clientItem)
                    AppLogger.putParam("requestId", value.requestId)
                    AppLogger.logException(IllegalStateException("info not found, background download skipped"))
                    continue
                }

                // Because enqueueWork uses KEEP, running revalidate again does not restart works
                // that already exist.
                WeatherDownloadWorker.Companion.enqueueWork(value.abstractLocationId, value.requestId, value.clientItem)
            }
        }
    }

    fun start() {
        log("WeatherDownloadWorksController.start()")
        // The first pass runs before any listener is attached, so the initial state is applied
        // once here.
        revalidate()

        val host = Host.instance
        val cache = host.model

        // The notification listener is attached only if the ongoing service exists when start
        // runs.
        host.ongoingService?.onSwitch?.addListener(ongoingNotificationListener)
        host.activeSignal.add(wallpaperListener)
        cache.widgetLocations.onChange.add(widgetListener)
        YoModel.remoteConfig.onChange.add(remoteConfigListener)
        YoModel.options.optionsChanged.add(optionsListener)
    }
}
