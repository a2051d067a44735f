/*
 * A cancellable composite task that switches a location and its landscape. `doInit` queues a
 * thread-switch step that resolves the location. If no location info is cached, it adds an info
 * load task, and `infoListener` later prepares the landscape and creates it. Otherwise it prepares
 * the landscape at once, and the step's finish callback creates it. `prepareLandscape` adds a
 * short weather load, picks the landscape id and selects the location silently. `createLandscape`
 * resets and refreshes the nest and adds a new landscape instance if the id changed. The nest is
 * hidden while the task starts and runs, and on normal finish it is shown and given the new
 * landscape.
 */
package app.preload

import app.landscape.LandscapeFactory
import app.landscape.LandscapeInstance
import app.landscape.LandscapeNest
import app.location.LocationController
import app.location.LocationId
import app.location.LocationInfoLoadTask
import app.location.ServerLocationInfoRequest
import app.core.AppContext
import app.core.GlCallback
import app.weather.WeatherLoadTask
import app.weather.WeatherManager
import rs.core.event.EventListener
import rs.core.task.CompositeTask
import rs.core.task.Task2 as Task
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

class SelectLocationTask(
    private val location: LocationController, private val nest: LandscapeNest,
    val locationId: String,
) : CompositeTask() {
    /**
     * When set before `prepareLandscape` runs, this overrides the landscape resolved for the
     * location, and null keeps that resolution.
     */
    var requestedLandscapeId: String? = null

    fun setLandscapeId(landscapeId: String?) {
        requestedLandscapeId = landscapeId
    }
    /**
     * First set in the `doInit` step, overwritten by `prepareLandscape`, and read by
     * `createLandscape`.
     */
    private lateinit var resolvedLandscapeId: String
    private var loadTask: LocationInfoLoadTask? = null
    /**
     * Set when an info load is queued, so the init step's finish callback leaves landscape
     * creation to `infoListener`.
     */
    private var waitingForInfo = false
    private var landscapeInfo: LandscapeInstance? = null

    init {
        userCanCancel = true
        name = "SelectLocationTask, locationId=${locationId}"
    }

    private val infoListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = value.task
            // The listener is removed so it runs once. `loadTask` is cleared so `doFinish` does
            // not try to cancel a finished load. After a failed load, no landscape is prepared.
            task.onFinishSignal.remove(this)
            loadTask = null
            if (!task.isSuccess()) return

            prepareLandscape()
            // The landscape is made on this task's thread, as after a cached info.
            threadController.execute { if (isRunning) createLandscape() }
        }
    }

    /**
     * After location info load operations this method prepares landscape.
     */
    private fun prepareLandscape() {
        // Must run on the app thread, because it is reached from the thread-switch step or from
        // the info load's finish.
        AppContext.threadController.assertThread()

        YoModel.locationManager
        val request = WeatherManager.createDownloadTask(
            locationId,
            "current",
            null
        )

        request.clientItem = "selectLocationTask"
        val task = WeatherLoadTask(request)

        task.name = "${task.name} from onLocationInfoKnown.SelectLocationTask"
        // The weather load waits at most 2000 ms and does not offer a retry after an error.
        task.timeoutMs = 2000L
        task.userCanRetryAfterError = false
        add(task, true)

        val landscapeManager = YoModel.landscapeManager
        val landscapeId = requestedLandscapeId
        // A requested id wins over the per-location one. For example, "a" requested gives "a" even
        // if the location maps to "b".
        resolvedLandscapeId = landscapeId ?: landscapeManager.resolveLandscapeIdForLocationId(locationId)

        // A native landscape id that the nest's registry cannot find falls back to the default
        // landscape id.
        if (NativeLandscapeIds.isNative(resolvedLandscapeId)) {
          val landscape = nest.context.landscapeRegistry.find(resolvedLandscapeId)
          if (landscape == null) {
            resolvedLandscapeId = landscapeManager.defaultLandscapeId
          }
        }

        location.selectLocationSilently(locationId)
    }

    /**
     * When the resolved id equals the nest's current landscape id, only the moment refresh runs.
     * `landscapeInfo` stays null, so `doFinish` keeps the current landscape.
     */
    private fun createLandscape() {
        landscapeInfo = null
        val oldLandscapeId = nest.landscape.info?.id
        if (resolvedLandscapeId != oldLandscapeId) {
            nest.resetLandscape()
        }

        val momentModel = nest.context.momentModel
        momentModel.requestRefresh()
        momentModel.scheduleValidate()
        if (resolvedLandscapeId == oldLandscapeId) return

        val instance = LandscapeFactory.create(
            nest.context,
            resolvedLandscapeId
        )
        add(instance, true)
        landscapeInfo = instance
    }

    override fun doInit() {
        super.doInit()
        val initTask = ThreadSwitchTask(AppContext.threadController(), object : GlCallback {
            override fun run() {
                val locationManager = YoModel.locationManager
                // Throws `IllegalStateException` if the location manager cannot resolve
                // `locationId`.
                val resolvedId = checkNotNull(locationManager.resolveId(locationId))
                // This first value ignores `requestedLandscapeId`. Both paths below reach
                // `prepareLandscape`, which recomputes it.
                resolvedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)

                val existingInfo = LocationId.findInfo(resolvedId)
                if (existingInfo == null) {
                    val infoTask: LocationInfoLoadTask = LocationInfoLoadTask(
                        ServerLocationInfoRequest(
                            resolvedId
                        ).also {
                            it.clientItem = "SelectLocationTask"

                        })
                    infoTask.name = "LocationInfoLoadTask from SelectLocationTask"
                    infoTask.onFinishSignal.add(infoListener)
                    waitingForInfo = true
                    add(infoTask, true)
                    loadTask = infoTask
                } else prepareLandscape()
            }
        })

        initTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A failed init step creates no landscape.
                if (!event.task.isSuccess()) return
                // When location info is still loading, the landscape is created after it loads.
                if (waitingForInfo) return

                createLandscape()
            }
        }


        // Added after `super.doInit()`, so it joins the composite's children after anything the
        // base class set up.
        add(initTask)
    }

    override fun doStart() {
        nest.visible = false
        super.doStart()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On cancel, the method returns before the nest is made visible or given a landscape.
        if (isCancelled) {
            if (loadTask != null) {
                // Runs on the app thread and reads `loadTask` again there, because `infoListener`
                // may clear it between the check and the run.
                AppContext.threadController.execute {
                    loadTask?.let { if (it.isRunning()) it.cancel() }
                }
            }
            return
        }

        nest.visible = true
        // After an error, the nest is shown again but keeps its old landscape.
        if (error != null) return
        landscapeInfo?.let {
            nest.landscape = checkNotNull(it.landscape)
        }
    }
}
