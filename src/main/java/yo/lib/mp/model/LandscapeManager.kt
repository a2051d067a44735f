/*
 * Maps locations to landscape ids and keeps one manager-level option, the default landscape id, in
 * the repository's options JSON. findLandscapeIdForLocationId picks a location's stored or derived
 * id, then applies the "#global" and home-location rules and falls back to the default.
 * resolveLandscapeId turns "#random" into the random controller's current id. LoadTask runs the
 * repository load, then readJson fills the default id. Before start() any invalidate() is only
 * recorded. After start(), invalidate() goes to the threaded validator, whose validate()
 * serializes writeJson output and starts a write task.
 */
package yo.lib.mp.model

import app.core.AppContext
import server.RequestUrlConfig
import app.core.LocationIdResolver
import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.location.LocationId
import app.location.LocationId as LocationInfoCollection
import app.location.LocationInfo
import rs.core.event.Signal
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.thread.Validator as ThreadedAction
import settings.Settings
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.RandomLandscapeController
import app.location.landscapeId

class LandscapeManager {
    @JvmField
    val repo = LandscapeRepository()
    /**
     * LoadTask.doAfterFinish sets this to null, so a non-null value means loading has not
     * finished.
     */
    var loadTask: LoadTask? = LoadTask(this)
    /**
     * The JVM name keeps this getter from clashing with the explicit getDiskRepo() below, which
     * would otherwise have the same signature.
     */
    @get:JvmName("diskRepoValue")
    var diskRepo: LandscapeDiskRepository = LandscapeFileRepository()

    fun getDiskRepo(): LandscapeDiskRepository = diskRepo
    private var _defaultLandscapeId: String? = null
    /**
     * Falls back to the built-in village id until readJson or setDefaultLandscapeId supplies a
     * value.
     */
    val defaultLandscapeId: String
        get() = _defaultLandscapeId ?: "com.yowindow.village"
    /**
     * invalidate() before start() only sets isInvalidatePending, and start() replays it.
     */
    private var isStarted = false
    private var isInvalidatePending = false

    val onChange = Signal()
    var randomController = RandomLandscapeController(this)
    /**
     * Built around validate(), so invalidate() leads to a save through this action rather than an
     * immediate one.
     */
    private val validateAction = ThreadedAction({ validate() }, "LandscapeManager")

    /**
     * Unresolved, so it may still be "#random"; resolveSelectedLandscapeId resolves it.
     */
    val selectedLandscapeId: String
        get() = findLandscapeIdForLocationId(YoModel.locationManager.getSelectedLocationId())

    fun afterYoModelLoaded() {
        LandscapeServer.setDefaultParams(RequestUrlConfig.analyticsParams)
        randomController.afterYoModelLoaded()
    }

    /**
     * Saves directly, without waiting for the validator.
     */
    fun apply() {
        validate()
    }

    /**
     * Example: with geolocation on, a location whose native id is "#global" and whose resolved id
     * equals the home's resolved id takes the geo provider's landscape instead of the default.
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        AppContext.get().checkInit()
        val locationManager = YoModel.locationManager
        val id = locationManager.resolveLocationName(locationId)
        val locationInfo = LocationInfoCollection.find(id)
        // Unknown locations skip all home rules and get the default id.
        if (locationInfo == null) return defaultLandscapeId
        val nativeId = findLandscapeId(locationInfo)
        val homeInfo = locationManager.geoProvider
        val localLandscapeId = homeInfo.landscape
        // Only the literal "#home" counts, and only while geolocation is on.
        val isSelectedHome = locationId == "#home" && locationManager.isGeoLocationOn
        val isGlobal = nativeId == "#global"
        var effectiveId = nativeId

        if (isGlobal) {
            effectiveId = defaultLandscapeId
            // Only home location may override default landscape id
            if (locationManager.isGeoLocationOn && localLandscapeId != null && id == locationManager.resolveId(homeInfo.locationId)) {
                effectiveId = localLandscapeId
            }
        }

        if (isSelectedHome) {
            // With the use-location setting on, the selected home ignores the native id and takes
            // only the geo provider's landscape or the default.
            if (Settings.isUseLocation()) {
                return localLandscapeId ?: defaultLandscapeId
            }
            // "Landscape overrides location" mode overrides available landscape
            if (localLandscapeId != null && (homeInfo.landscapeOverridesLocation || effectiveId == null || isGlobal)) {
                effectiveId = localLandscapeId
            }
        }
        // effectiveId is null only when findLandscapeId found nothing and no home rule applied.
        if (effectiveId == null) effectiveId = defaultLandscapeId
        return effectiveId
    }

    fun invalidate() {
        if (!isStarted) {
            isInvalidatePending = true
            return
        }
        validateAction.invalidate()
    }

    fun readJson() {
        // A missing "defaultId" leaves the field null, so defaultLandscapeId returns the built-in
        // id.
        _defaultLandscapeId = JsonHelper.getString(repo.getOptionsJson(), "defaultId")
        randomController.readJson()
    }

    fun resolveLandscapeId(abstractLandscapeId: String): String {
        AppContext.get().checkInit()
        // Only "#random" is replaced. Every other id, including "#global", is returned unchanged.
        return if (abstractLandscapeId == "#random") randomController.getCurrentId() else abstractLandscapeId
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        AppContext.get().checkInit()
        return resolveLandscapeId(findLandscapeIdForLocationId(locationId))
    }

    fun resolveLandscapeIdOrNull(landscapeId: String?): String? {
        AppContext.get().checkInit()
        if (landscapeId == null) return null
        return resolveLandscapeId(landscapeId)
    }

    /**
     * @return abstract landscape id that resolved to actual one
     */
    fun resolveSelectedLandscapeId(): String {
        return resolveLandscapeId(selectedLandscapeId)
    }

    /**
     * For "#home" in geo mode with a "#global" native id, the choice goes to the geo provider and
     * the location keeps "#global". Otherwise it is stored on the location. An unchanged value
     * returns early, so nothing is applied or notified.
     */
    fun selectLandscape(locationId: String, landscapeId: String) {
        AppContext.get().checkInit()
        val locationManager = LocationIdResolver.locationManager
        val id = locationManager.resolveLocationName(locationId) ?: throw IllegalStateException("Required value was null.")
        val locationInfo = LocationInfoCollection.require(id)
        if ((locationId == "#home") && locationManager.isGeoLocationOn && (findLandscapeId(locationInfo) == "#global")) {
            // "Landscape overrides location" mode
            val homeInfo = locationManager.geoProvider
            if (homeInfo.landscape == landscapeId) return
            locationInfo.setLandscapeId("#global")
            homeInfo.landscape = landscapeId
        } else {
            if (locationInfo.landscapeId == landscapeId) return
            locationInfo.setLandscapeId(landscapeId)
        }
        locationInfo.apply()
        locationManager.notifyChanged()
        locationManager.scheduleUpdate()
    }

    fun setDefaultLandscapeId(id: String) {
        // Only a real change saves and dispatches onChange.
        if (_defaultLandscapeId == id) return
        _defaultLandscapeId = id
        invalidate()
        onChange.dispatch()
    }

    fun start() {
        // Set first, so the replayed invalidate() below reaches validateAction instead of being
        // deferred again.
        isStarted = true
        AppContext.get().checkInit()
        repo.start()
        randomController.start()
        if (isInvalidatePending) invalidate()
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        JsonHelper.put(map, "defaultId", _defaultLandscapeId)
        randomController.writeJson(map)
    }

    /**
     * Collects the default id and random-controller state into one map, serializes it, and starts
     * the write task.
     */
    private fun save() {
        val map = hashMapOf<String, JsonElement>()
        writeJson(map)
        val json = JsonHelper.stringify(JsonObject(map))
        LandscapeRepository.WriteOptionsJsonTask(json).start()
    }

    private fun validate() {
        save()
    }

    companion object {
        /**
         * An explicit landscape id wins, except for auto locations when fixed-home info exists,
         * which take the fixed home's id. Without either, an "AIRP" record with no photo id gets
         * the airport landscape, a photo id is resolved through the server, and anything else
         * gives null.
         */
        fun findLandscapeId(locationInfo: LocationInfo): String? {
            AppContext.get().checkInit()
            var result: String? = locationInfo.landscapeId
            val fixedHomeInfo = LocationId.findInfo(YoModel.locationManager.fixedHomeId)
            if (locationInfo.isAuto && fixedHomeInfo != null) {
                result = checkNotNull(fixedHomeInfo).getLandscapeId()
            }
            if (result != null) return result
            val photoId = locationInfo.record.photoId
            if (photoId == null) {
                return if (locationInfo.record.type == "AIRP") "com.yowindow.airport" else null
            }
            return LandscapeServer.resolvePhotoLandscapeId(photoId)
        }
    }

    class LoadTask(val manager: LandscapeManager) : CompositeTask() {
        override fun doInit() {
            // Adds the repository's load task to this composite task.
            addOrNot(manager.repo.loadTask)
        }

        override fun doFinish(e: TaskEvent) {
            // Runs once the repository has loaded its options JSON, so readJson sees stored
            // values.
            manager.readJson()
        }

        override fun doAfterFinish() {
            manager.loadTask = null
        }
    }
}
