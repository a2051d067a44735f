package geo

import android.location.LocationListener
import rs.core.RsError
import rs.core.task.Task2

/**
 * Asks the device for one fix; the fix goes out through the service's onLocation, then the task
 * finishes. No enabled provider, or no permission, finishes it with an error.
 */
class AndroidLocationTask(private val service: LocationService) : Task2() {
    private val listener = LocationListener { location ->
        if (!isRunning) return@LocationListener
        service.cancelRequest(listenerRef())
        service.dispatchLocation(location)
        done()
    }

    private fun listenerRef(): LocationListener = listener

    init {
        name = "AndroidLocationTask"
    }

    override fun doStart() {
        val provider = service.findProvider()
        if (provider == null) {
            fail(RsError("unavailable", "No location provider enabled"))
            return
        }
        try {
            service.requestOne(provider, listener)
        } catch (e: SecurityException) {
            fail(RsError("permission", "Location permission missing"))
        }
    }

    override fun doCancel() {
        service.cancelRequest(listener)
    }

    private fun fail(error: RsError) {
        service.dispatchError(error)
        errorFinish(error)
    }
}
