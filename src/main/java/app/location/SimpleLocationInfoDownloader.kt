/*
 * Looks up the server's location info for a device position, retrying and waiting for the network
 * as needed. download() stores the position as pending, listens for network changes and, when
 * connected, starts a LocationInfoLoadTask. onTaskFinish hands a successful result to the
 * session's geoWatcher and clears the pending position, while an error schedules a retry through
 * RetryHelper, whose callback restarts the download. A reconnect also restarts it while a position
 * is pending, and cancel() stops the task, the retries and the listener.
 */
package app.location

import i5.RetryHelper
import app.core.LocationIdResolver
import app.geo.GeoLocation
import network.NetworkState
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.location.LocationSync

class SimpleLocationInfoDownloader : LocationSync() {

    /**
     * Created enabled in init with onRetry as its callback; finish() stops it.
     */
    private val taskRunner: RetryHelper

    /**
     * Pending location.
     */
    private var pendingLocation: GeoLocation? = null
    private var task: LocationInfoLoadTask? = null

    private val onRetry: () -> Unit = {
        p("SimpleLocationInfoDownloader.onRetry()")
        startDownload()
    }

    init {
        val tr = RetryHelper(onRetry)
        tr.name = "SimpleLocationInfoDownloader"
        tr.setEnabled(true)
        taskRunner = tr

    }

    /**
     * The request carries the coordinates as Float. Altitude and accuracy travel on the task so
     * that onTaskFinish can pass them back with the result.
     */
    private fun createTask(location: GeoLocation, forceReload: Boolean): LocationInfoLoadTask {
        val req = ServerLocationInfoRequest(location.getLat().toFloat(), location.getLon().toFloat())
        req.clientItem = "iosApp"
        val task = LocationInfoLoadTask(req)
        task.altitude = location.getAltitude()
        task.accuracy = location.getAccuracy()
        task.forceReload = forceReload
        task.setName("LocationInfoLoadTask from SimpleLocationInfoDownloader")
        return task
    }

    override fun hasPendingLocation(): Boolean {
        return pendingLocation != null
    }

    private fun finish() {
        p("SimpleGeoLocationInfoDownloader.finish()")
        taskRunner.stop()
        NetworkState.getOnChange().remove(::onConnectionChange)
        pendingLocation = null
    }

    private fun onConnectionChange() {
        if (GeoLocationMonitor.debug) p("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=" + NetworkState.isConnected())
        if (NetworkState.isConnected() && hasPendingLocation()) startDownload()
    }

    /**
     * A task that was cancelled without an error neither reports nor retries, and pendingLocation
     * stays set, so a later reconnect can start the download again.
     */
    private fun onTaskFinish(event: TaskEvent?) {
        val task = checkNotNull(event).getTask() as LocationInfoLoadTask
        p("SimpleLocationInfoDownloader.onTaskFinish()")
        if (task.getError() != null) p("error=" + task.getError())
        if (task.isCancelled()) p("cancelled")
        if (task.isSuccess()) {
            val handler = LocationIdResolver.session.geoWatcher
            val locationInfo = checkNotNull(task.getLocationInfo())
            handler.onLocationInfoKnown(
                task.request.lat.toDouble(),
                task.request.lon.toDouble(),
                task.altitude,
                task.accuracy,
                locationInfo
            )
            pendingLocation = null
        }
        if (task.getError() != null) taskRunner.scheduleRetry()
    }

    override fun cancel() {
        if (task != null) task!!.cancel()
        task = null
        finish()
    }

    override fun download(location: GeoLocation, forceReload: Boolean) {
        p("SimpleLocationInfoDownloader.download(), (" + location.getLat() + ", " + location.getLon() + ")")
        if (task != null && task!!.isRunning()) task!!.cancel()
        pendingLocation = location
        NetworkState.getOnChange().add(::onConnectionChange)
        // While offline, the position waits in pendingLocation until onConnectionChange sees a
        // connection.
        if (!NetworkState.isConnected()) return
        val task = createTask(location, forceReload)
        task.setOnFinishCallbackFun(::onTaskFinish)
        task.start()
        this.task = task
    }

    /**
     * Retries and reconnects always use forceReload false, and this throws if no position is
     * pending.
     */
    private fun startDownload() {
        if (task != null && task!!.isRunning()) task!!.cancel()
        if (pendingLocation == null) error("pendingLocation is null")
        val task = createTask(checkNotNull(pendingLocation), false)
        task.setOnFinishCallbackFun(::onTaskFinish)
        task.start()
        this.task = task
    }

}
