/*
 * Tracks saves of options, the locations list and the weather cache, and groups saves that overlap
 * into one Delta. Each reported task joins one composite task and sets its flag in the current
 * Delta. When the composite finishes, onSaveFinish fires with that Delta and the next save starts
 * a new one.
 */
package yo.lib.mp.model

import java.util.ArrayList

import app.weather.WeatherManager

import app.core.AppContext

import rs.core.log
import rs.core.event.Signal
import rs.core.event.ObservableValue
import rs.core.task.CompositeTask

/**
 * Watches saving of options, locations list and weather cache state.
 */
class YoModelSaveWatcher {
    /**
     * This is null between batches. requestDelta creates it on a batch's first save.
     */
    var delta: Delta? = null
        private set
    val onSaveFinish = ObservableValue<Delta>()
    val onOptionsSaveFinish = Signal()

    private val watcherTask = CompositeTask().apply {
        isWatcher = true
        onFinishSignal.add {
            // Clearing after firing makes the next save start a fresh Delta. checkNotNull throws
            // if no save set one.
            onSaveFinish.fire(checkNotNull(delta))
            delta = null
        }
    }

    private fun requestDelta(): Delta {
        return delta ?: Delta().apply {
            delta = this
        }
    }

    fun start() {
        WeatherManager.weatherTaskEvents.add {
            requestDelta().weatherCache = true
            watcherTask.add(it.task)
        }

        val yoModel = YoModel
        yoModel.options.optionsChanged.add {
            requestDelta().options = true
            watcherTask.add(it.task)
            // This is attached once per options task, so onOptionsSaveFinish fires for each
            // options save, not once per batch.
            it.task.onFinishSignal.addOnce {
                onOptionsSaveFinish.fire()
            }
        }

        yoModel.locationManager.currentTask().onStartSignal.add {
            requestDelta().locations = true
            watcherTask.add(it.task)
        }
    }

    /**
     * onFinish is always posted, never run inside this call. If saves are pending, it waits for
     * the composite's next finish.
     */
    fun whenVacant(onFinish: () -> Unit) {
        AppContext.get().post {
            log("YoModelSaveWatcher.isFinished()=${watcherTask.isFinished}")
            if (watcherTask.isFinished) {
                AppContext.get().post(onFinish)
            } else watcherTask.onFinishSignal.addOnce {
                log("YoModelSaveWatcher.onFinishSignal()")
                AppContext.get().post(onFinish)
            }
        }
    }

    class Delta {
        @JvmField
        var options = false
        @JvmField
        var locations = false
        @JvmField
        var weatherCache = false

        /**
         * Joins the set flags, so options with weatherCache gives "options, weatherCache".
         */
        override fun toString(): String {
            val collection = ArrayList<String>()
            if(options) {
                collection.add("options")
            }
            if(locations) {
                collection.add("locations")
            }
            if(weatherCache) {
                collection.add("weatherCache")
            }
            return collection.joinToString(", ")
        }
    }
}
