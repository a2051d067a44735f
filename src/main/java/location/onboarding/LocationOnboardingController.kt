/*
 * Runs location onboarding as a small state machine. start() launches device geo detection when
 * auto-detect is on and permission is held, plus IP detection unless a cached IP location exists.
 * Task callbacks then either finish, show a confirmation of the IP location, or wait on a loading
 * screen. geoReady marks that the geo path has settled (finished, denied or switched off), and the
 * IP path only moves on once it is set. Fragments call back into onExplanationNext and
 * onConfirmationOk or onConfirmationNo, and finishedValue becomes true when onboarding ends.
 * start() must run before the rest, and dispose() cancels the tasks and detaches their listeners.
 */
package location.onboarding

import android.content.Context
import androidx.fragment.app.Fragment
import app.tasks.Host
import app.location.LocationId
import app.location.LocationInfo
import app.location.LocationInfoLoadTask
import app.location.IpDetectTask
import app.location.locationId
import app.location.LocationManager
import app.location.LocationRequestTask
import app.storage.PermissionResultCallback
import app.core.AppContext
import app.debug.Log
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.task.Task2
import rs.core.task.TaskEvent
import settings.Settings
import app.core.AppContext as Threads
import ui.HostActivity
import ui.YoFragment
import util.Assertions
import util.LocationPermission
import yo.activity.MainActivity

class LocationOnboardingController(private val activity: HostActivity) {
    private var started = false
    private var finished = false
    private var geoTask: LocationRequestTask? = null
    private var geoLocation: LocationInfo? = null
    /**
     * True once the geo path can no longer supply a location on its own: auto-detect is off,
     * permission was denied, or the geo task has finished.
     */
    private var geoReady = false
    private var ipTask: Task2? = null
    var ipLocation: LocationInfo? = null
        private set
    /**
     * Blocks repeated permission requests until the result for the current request arrives.
     */
    private var explanationNextPressed = false
    private val context: Context
    @JvmField
    val finishedValue = ObservableValue<Boolean>()
    private val locationRepository: LocationManager = Host.getInstance().locationManager

    init {
        context = AppContext.getInstance().context
    }

    private fun showFragment(f: YoFragment) {
        Log.i(TAG, "showOnboardingFragment: ${f.fragmentName}")
        activity.showFragment(f)
    }

    /**
     * The watcher's location service is stopped while this one-off request runs. It is restarted
     * either in the finish listener or in cancelGeoTask.
     */
    private fun startGeoDetection() {
        Log.i(TAG, "startGeoLocationDetection")
        Assertions.assertNull(geoTask, "GeoTask allready initialized")
        val geoLocation = locationRepository.geoWatcher
        geoLocation.stopLocationService()
        val geoTask = LocationRequestTask(geoLocation)
        geoTask.cachedLocationAllowed = true
        // A cached fix is accepted and the request gives up after 5000 ms, so a slow fix does not
        // hold up onboarding.
        geoTask.timeoutMs = 5000
        geoTask.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onGeoTaskFinished(geoTask)
                geoLocation.startLocationService()
            }
        })
        this.geoTask = geoTask
        Threads.getThreadController().execute { geoTask.start() }
    }

    private fun startIpDetection() {
        Log.i(TAG, "startIpLocationDetection")
        val ipTask = locationRepository.startIpDetect()
        ipTask.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // If the task finishes while start() is still running and has not yet set started,
                // the handling is passed to the thread controller instead of running inline.
                if (!isStarted) {
                    (Threads.getThreadController()).execute { onIpTaskFinished(ipTask) }
                    return
                }
                onIpTaskFinished(ipTask)
            }
        })
        this.ipTask = ipTask
    }

    /**
     * Clearing the signal after cancel detaches the listener, so a later finish event no longer
     * reaches onGeoTaskFinished. The location service that startGeoDetection stopped is then
     * restarted.
     */
    private fun cancelGeoTask() {
        val geoTask = this.geoTask ?: return
        Log.i(TAG, "cancelGeoLocationTask")
        geoTask.cancel()
        geoTask.onFinishSignal.clear()
        locationRepository.geoWatcher.startLocationService()
        this.geoTask = null
    }

    /**
     * With an IP location on a MainActivity, the confirmation screen is shown. With no IP task, or
     * an IP task that finished without a location, onboarding ends. While the IP task is still
     * running, the loading screen shows and onIpTaskFinished resumes the flow through
     * retryIfGeoReady.
     */
    private fun continueWithIpLocation() {
        Log.i(TAG, "continueWithIpLocation")
        cancelGeoTask()
        var ipLocationInfo = ipLocation
        if (ipLocationInfo != null && activity is MainActivity) {
            showConfirmationFragment()
        } else {
            val ipTask = ipTask
            if (ipTask == null) {
                // With no IP task and no IP location there is nothing to show or wait for, so onboarding ends.
                markFinished()
                return
            }
            if (ipTask!!.isFinished) {
                markFinished()
            } else {
                showLoadingFragment()
            }
        }
    }

    private fun markFinished() {
        finished = true
        finishedValue.set(true)
    }

    /**
     * Called when IP detection fails. Onboarding ends only if the geo path has settled without a
     * location; while geo is still pending, its own finish handler decides.
     */
    private fun finishWithoutLocation() {
        if (!geoReady) {
            return
        }

        if (geoLocation == null) {
            markFinished()
        }
    }

    private fun hasLocationPermission(): Boolean {
        return LocationPermission.hasPermission()
    }

    private fun onGeoPermissionDenied() {
        Log.i(TAG, "onGeoLocationPermissionDenied")
        geoReady = true
        continueWithIpLocation()
    }

    private fun onGeoTaskFinished(task: LocationRequestTask) {
        this.geoTask = null
        geoReady = true
        Log.i(TAG, "onGeoLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        // A cancelled task is ignored, but geoReady has already been set above.
        if (task.isCancelled) {
            return
        }
        // A geo fix becomes the home location and ends onboarding at once. A failure falls back to
        // the IP location.
        if (task.isSuccess) {
            val locationInfo = task.locationInfo ?: throw NullPointerException("locationInfo is null")
            geoLocation = locationInfo
            Log.i(TAG, "onGeoLocationTaskFinished: locationId=" + locationInfo.id)
            locationRepository.applyHomeInfo(locationInfo)
            locationRepository.scheduleUpdate()
            markFinished()
        } else {
            continueWithIpLocation()
        }
    }

    private fun onIpTaskFinished(task: IpDetectTask) {
        Log.i(TAG, "onIpLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) return
        // Only a successful result with a location is kept. Anything else goes to
        // finishWithoutLocation.
        if (task.isSuccess && task.locationInfo != null) {
            val locationInfo = task.locationInfo ?: return
            ipLocation = locationInfo
            Log.iFormat(TAG, "onIpLocationDetected: %s", locationInfo.id)
            retryIfGeoReady()
        } else {
            finishWithoutLocation()
        }
    }

    /**
     * While geo is still pending nothing happens here, because a later geo failure calls
     * continueWithIpLocation and picks up the stored ipLocation then.
     */
    private fun retryIfGeoReady() {
        if (!geoReady) {
            return
        }
        if (geoLocation == null) {
            continueWithIpLocation()
        }
    }

    private fun requestLocationPermission() {
        val mainActivity = activity as MainActivity
        mainActivity.permissionController.requestPermissions(22, LocationPermission.getPermissions(), object : PermissionResultCallback {
            public override fun onResult(grantResults: IntArray) {
                // Resetting the flag lets Next request the permission again. An empty result
                // array, as from an interrupted request, is ignored.
                explanationNextPressed = false
                if (grantResults.isEmpty()) return
                onGeoPermissionResult(grantResults)
            }
        })
    }

    private fun showLoadingFragment() {
        showFragment(LoadingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    fun start() {
        Log.i(TAG, "start")
        Assertions.assertFalse(started, "Already started")
        AppContext.run()
        // With auto-detect off, geo counts as settled at once. With auto-detect on but no
        // permission, geoReady stays false until the permission result arrives.
        if (Settings.isAutoDetectEnabled()) {
            if (hasLocationPermission()) {
                locationRepository.isGeoLocationOn = true
                startGeoDetection()
            }
        } else {
            geoReady = true
        }
        // A cached IP location is resolved through LocationId.find and no IP task is started, so
        // ipTask stays null.
        val ipLocationInfo = locationRepository.ipLocationInfo
        if (ipLocationInfo == null) {
            startIpDetection()
        } else {
            val locationId = checkNotNull(ipLocationInfo.locationId)
            ipLocation = LocationId.find(locationId)
        }
        started = true
    }

    fun dispose() {
        finishedValue.clear()
        ipTask?.let {
            it.cancel()
            it.onFinishSignal.clear()
        }
        cancelGeoTask()
    }

    fun createExplanationFragment(): Fragment {
        return ExplanationFragment()
    }

    val isFinished get() = finished

    val isStarted get() = started

    /**
     * @return is handled?
     */
    fun onBackPressed(): Boolean {
        // While onboarding is active, back runs each screen's forward action: explanation requests
        // the permission, confirmation acts as No, and loading continues with the IP location or
        // finishes. It returns true for any other fragment too.
        if (!started || finished) return false
        val f = activity.currentFragment as YoFragment
        Log.i(TAG, "onBackPressed: " + f.fragmentName)
        if (f is ExplanationFragment) {
            onExplanationNext()
        } else if (f is ConfirmationFragment) {
            onConfirmationNo()
        } else if (f is LoadingFragment) {
            if (ipLocation != null) {
                continueWithIpLocation()
            } else {
                markFinished()
            }
        }
        return true
    }

    fun onConfirmationNo() {
        Log.i(TAG, "onConfirmationNoK")
        markFinished()
    }

    fun onConfirmationOk() {
        Log.i(TAG, "onConfirmationOk")
        val ipLocationInfo = ipLocation
        if (ipLocationInfo != null) {
            // Geo location is switched off because the home location now comes from the confirmed
            // IP result.
            locationRepository.isGeoLocationOn = false
            locationRepository.applyHomeInfo(ipLocationInfo)
            locationRepository.scheduleUpdate()
        }
        markFinished()
    }

    fun onExplanationNext() {
        Log.i(TAG, "onExplanationNext")
        // A second press before the permission result arrives is ignored.
        if (explanationNextPressed) {
            return
        }
        explanationNextPressed = true
        requestLocationPermission()
    }

    fun onGeoPermissionResult(grantResults: IntArray) {
        Log.i(TAG, "onGeoLocationPermissionResult: result=" + grantResults.joinToString(", "))
        // Denial settles the geo path and falls back to the IP location. A grant shows the loading
        // screen, turns geo on and starts detection.
        if (!LocationPermission.isGranted(grantResults)) {
            onGeoPermissionDenied()
            return
        }

        showLoadingFragment()

        locationRepository.isGeoLocationOn = true
        locationRepository.scheduleUpdate()
        startGeoDetection()
    }

    companion object {
        private const val TAG = "LocationOnboardingController"
    }
}
