/*
 * Keeps stored location state in step with changes made on the main thread. Events from
 * LocationInfoCache record ids in changedIds or removedIds and raise validatePending. Once
 * setReady(true) has been called and no write is running, the validator runs validate, which turns
 * the pending ids and an optional full JSON snapshot into one LocationWriteTask. That task runs a
 * single transaction on the worker thread. Its finish listener either starts another task for ids
 * changed in the meantime or clears writeTask so that pending work is picked up. toJson and
 * readJson write and read the same JSON shape.
 */
package app.location

import app.cash.sqldelight.TransactionWithoutReturn
import app.json.JsonHelper
import app.core.AppContext
import app.core.DebugFlags
import app.database.AppDatabase
import app.logging.AppLogger
import app.storage.DatabaseHolder
import rs.core.p
import rs.core.severe
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.task.ExecutableTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WaitScreenTask
import rs.core.thread.Validator as Invalidator
import yo.core.location.DuplicateRecentLocationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import jsonutil.JsonObjects
import app.location.LocationId as LocationInfoCache

class LocationRepository(val locationManager: LocationManager) {
    /**
     * The write in flight, or null. While it is set, runValidationIfReady does nothing, so at most
     * one write runs at a time.
     */
    private var writeTask: Task2? = null
    /**
     * Set by requestFullSave and cleared by createWriteTask. While it is true, the next write
     * includes the full toJson snapshot.
     */
    private var fullSaveRequested = false
    private var restoring = false
    /**
     * Set when a stored recent location had no cache entry and was dropped by readRecentLocations.
     * Nothing in this class resets it.
     */
    private var restoreSkipped = false
    /**
     * Writes stay deferred until setReady(true). createWriteTask checks this flag and throws when
     * it is false.
     */
    private var ready = false
    private var validatePending = false
    /**
     * Started when validate begins a write, and finished by writeFinishListener only when no
     * follow-up write starts, so it spans a whole chain of back-to-back writes.
     */
    val writeTaskRunner: WaitScreenTask = WaitScreenTask()

    /*
    * What to save:
    * - selected location id
    * - geo location
    * - visited ids
    * - recent ids
    * */
    private var changedIds: MutableList<String> = ArrayList()
    /**
     * Ids to delete in the next write. removeLocation also drops the id from changedIds, so a
     * removal cancels a pending insert of the same location.
     */
    private var removedIds: MutableList<String> = ArrayList()

    private val validator =
        Invalidator(::validate, "LocationRepository.validate")
    /**
     * createWriteTask attaches this listener to each write task, and it detaches itself here on
     * finish, so one object serves every task in turn.
     */
    private val writeFinishListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            checkThread()

            val t = writeTask
            if (t == null) {
                throw IllegalStateException("currentWriteTask is null")
            }

            p("LocationRepository", "LocationRepository.onWriteTaskFinish()")
            t.onFinishSignal.remove(this)

            // Ids changed while the finished task ran are written at once by a follow-up task.
            // writeTask stays non-null across the switch, so no validation starts in between.
            if (changedIds.size != 0) {
                p("LocationRepository", "restarting write task ...")
                val newTask = createWriteTask()
                if (newTask != null) {
                    changedIds = ArrayList()
                    setWriteTask(newTask)
                    newTask.start()
                }
                return
            }

            // Clearing writeTask calls runValidationIfReady. That picks up removals or a full save
            // requested during the write, because those do not make changedIds non-empty.
            setWriteTask(null)
            writeTaskRunner.done()
        }
    }

    /**
     * Carries data captured on the main thread to the worker thread: serialized parcels, ids to
     * delete and the optional full JSON. doRun writes all of it in one database transaction.
     */
    private class LocationWriteTask(
        val parcels: List<LocationInfoParcel>?,
        val deleteList: List<String>,
        val locationJson: String?
    ) : ExecutableTask(AppContext.workerThread()) {

        override fun doRun() {
            val db = DatabaseHolder.get()
            db.transaction { runTransaction(db, this) }
        }

        /**
         * Deletes run before inserts. An id that was removed and then added again before the write
         * sits in both lists, so it ends up stored with its new JSON. The registered hooks report
         * a rollback and do nothing on commit.
         */
        private fun runTransaction(db: AppDatabase, transaction: TransactionWithoutReturn) {
            transaction.afterRollback { onTransactionError() }
            transaction.afterCommit { onTransactionDone() }

            for (id in deleteList) {
                db.locationInfoQueries.delete(id)
            }

            if (parcels != null) {
                for (parcel in parcels) {
                    // A failing insert is reported and skipped, so the remaining parcels are still
                    // attempted in the same transaction.
                    try {
                        db.locationInfoQueries.insert(parcel.locationId, parcel.infoJson)
                    } catch (e: Exception) {
                        AppLogger.report(e)
                    }
                }
            }

            // The toJson snapshot is stored under the key location only when a full save was
            // requested.
            if (locationJson != null) {
                db.keyValueQueries.put("location", locationJson)
            }
        }

        private fun onTransactionError() {
            AppLogger.report(IllegalStateException("LocationRepository transaction error, LocationManager state was not saved."))
        }

        private fun onTransactionDone() {
        }
    }

    /**
     * Unlike onLocationAdded, this keeps each id at most once in changedIds.
     */
    private fun markChanged(id: String) {
        if (!changedIds.contains(id)) changedIds.add(id)
        requestValidation()
    }

    /**
     * Every change of writeTask, including a change to null, rechecks whether a pending validation
     * can run now.
     */
    private fun setWriteTask(task: Task2?) {
        if (writeTask == task) return
        writeTask = task
        runValidationIfReady()
    }

    /**
     * Setting true may trigger validation at once if the repository is ready and idle. Setting
     * false re-enters runValidationIfReady, which then returns immediately.
     */
    private fun setValidatePending(value: Boolean) {
        if (validatePending == value) return
        validatePending = value
        runValidationIfReady()
    }

    /**
     * Runs the validator only when three things hold: changes are pending, the repository is
     * ready, and no write is in flight. Pending is cleared before invalidate, so any later change
     * raises it again.
     */
    private fun runValidationIfReady() {
        if (!validatePending || !ready) return
        if (writeTask != null) return
        setValidatePending(false)
        validator.invalidate()
    }

    /**
     * If a write has started since the validator was triggered, the request is marked pending
     * again and retried when that write finishes. A null task means nothing was dirty, and the
     * wait-screen runner is then not started.
     */
    private fun validate() {
        checkThread()

        if (writeTask != null) {
            severe("LocationRepository, before write task start. One more save required")
            setValidatePending(true)
            return
        }

        val task = createWriteTask()
        if (task != null) {
            writeTaskRunner.setRestartAllowed(true)
            writeTaskRunner.start()

            setWriteTask(task)
            task.start()
        }
    }

    /**
     * Writes the keys that readLocationSettings reads back. geoLocation is always written, while
     * ipLocation and visitedLocations are left out when there is nothing to store.
     */
    private fun writeLocationSettings(parent: MutableMap<String, JsonElement>) {
        checkThread()
        JsonHelper.putBoolean(parent, "geoLocationEnabled", locationManager.isGeoLocationOn, false)
        JsonHelper.putString(parent, "homeLocationId", locationManager.fixedHomeId)
        JsonHelper.putString(parent, "selectedId", locationManager.selectedLocationId)

        val map1 = LinkedHashMap<String, JsonElement>()
        locationManager.geoProvider.writeJson(map1)
        parent.put("geoLocation", JsonObject(map1))

        val ipInfo = locationManager.ipLocationInfo
        if (ipInfo != null) {
            val map2 = LinkedHashMap<String, JsonElement>()
            ipInfo.writeToMap(map2)
            parent.put("ipLocation", JsonObject(map2))
        }

        val visitedJson = ArrayList<JsonElement>()
        locationManager.geoWatcher.writeJson(visitedJson)
        if (visitedJson.size != 0) {
            parent.put("visitedLocations", JsonArray(visitedJson))
        }
    }

    /**
     * Emits an object whose location array lists the ids in recentIds order, adding isFavorite
     * only when it is true. Favorites are expected first. For [A favorite, B plain, C favorite],
     * step i = 2 has lastFavorite 2 and firstRecent 1; this is reported, or thrown when
     * DebugFlags.checkRecentOrder is set.
     */
    private fun writeRecentLocations(parent: MutableMap<String, JsonElement>) {
        p("LocationManager", "writeRecentLocationsJson: " + locationManager.recentIds.size)
        val locationsJson = ArrayList<JsonElement>()
        parent.put("location", JsonArray(locationsJson))

        var placeNames: MutableList<String>? = null
        if (DebugFlags.checkDuplicates) {
            placeNames = ArrayList<String>()
        }

        var firstRecent = -1
        var lastFavorite = -1
        for (i in 0..locationManager.recentIds.size - 1) {
            val id = locationManager.recentIds.get(i)
            // Every id in recentIds must have a recentMap entry; a missing entry throws.
            val recent =
                (locationManager.recentMap.get(id)
                    ?: throw IllegalStateException("recent is null 2")) as LocationManager.RecentLocation

            val locationJson = LinkedHashMap<String, JsonElement>()
            JsonHelper.putString(locationJson, "id", id)
            val isFavorite = recent.favorite
            if (isFavorite) {
                lastFavorite = i
            } else {
                if (!isFavorite) {
                    if (firstRecent == -1) {
                        firstRecent = i
                    }
                }
            }

            if (lastFavorite != -1 && firstRecent != -1) {
                if (DebugFlags.checkRecentOrder && lastFavorite >= firstRecent) {
                    throw IllegalStateException("Recent locations must be located below favorites")
                }
                if (lastFavorite > firstRecent) {
                    AppLogger.putValue("f_r", lastFavorite.toString() + ", " + firstRecent)
                    AppLogger.report((RuntimeException("Recent locations must be located below favorites")))
                }
            }
            if (isFavorite) {
                JsonHelper.putBoolean(locationJson, "isFavorite", true, false)
            }
            // The list exists only when DebugFlags.checkDuplicates is set, and a repeated id then
            // throws.
            if (placeNames != null) {
                if (placeNames.contains(id)) {
                    throw IllegalStateException("Duplicate location " + id)
                }
                placeNames.add(id)
            }
            locationsJson.add(JsonObject(locationJson))
        }
    }

    /**
     * Gathers everything pending into one task. It returns null when there are no changed ids, no
     * removed ids and no full save. Pending state is swapped for fresh collections only after the
     * dirty check, so a null result leaves it untouched. Parcels are serialized here on the
     * calling thread, and each changed id must still be in the cache.
     */
    private fun createWriteTask(): LocationWriteTask? {
        check(ready)

        var dirty = !removedIds.isEmpty()
        var parcel: MutableList<LocationInfoParcel>? = null
        if (!changedIds.isEmpty()) {
            parcel = LocationInfoParcel.parcelsFromIds(changedIds)
            dirty = true
        }

        var locationJson: String? = null
        if (fullSaveRequested) {
            locationJson = toJson()
            dirty = true
        }
        if (!dirty) return null
        val deletedIds = removedIds
        changedIds = ArrayList()
        removedIds = ArrayList()
        fullSaveRequested = false

        val result = LocationWriteTask(parcel, deletedIds, locationJson)
        result.setName("LocationRepository.write")
        result.onFinishSignal.add(writeFinishListener)

        return result
    }

    private fun requestValidation() {
        setValidatePending(true)
    }

    /**
     * Appends without a duplicate check, unlike markChanged.
     */
    private fun onLocationAdded(info: LocationInfo) {
        checkThread()
        changedIds.add(info.id)
        requestValidation()
    }

    private fun onLocationChanged(info: LocationInfo) {
        checkThread()

        p("LocationRepository", "onLocationInfoChanged: " + info.id)
        markChanged(info.id)
    }

    private fun onLocationRemoved(info: LocationInfo) {
        checkThread()
        p("LocationRepository", "onLocationInfoRemoved: " + info.id)
        removeLocation(info.id)
    }

    /**
     * Reads the keys written by writeLocationSettings; a null argument changes nothing. restoring
     * is raised for the duration of the read.
     */
    private fun readLocationSettings(json: JsonObject?) {
        checkThread()
        val json = json ?: return
        restoring = true

        locationManager.setGeoLocationOn(JsonHelper.getBoolean(json, "geoLocationEnabled", false))

        var geoLocationJson = JsonHelper.getElement(json, "geoLocation")
        geoLocationJson = if (geoLocationJson != null) JsonObjects.toObject(geoLocationJson) else null

        val lastGeoLocationJson = JsonHelper.getElement(json, "lastGeoLocation")
        val lastGeoLocation = if (lastGeoLocationJson != null) JsonObjects.toObject(lastGeoLocationJson) else null
        // The geo provider is read, and told it was restored, only when geoLocation or
        // lastGeoLocation is present. The absent one is passed as null.
        if (geoLocationJson != null || lastGeoLocation != null) {
            locationManager.geoProvider.readJson(geoLocationJson, lastGeoLocation)
            locationManager.geoProvider.onRestored()
        }

        val ipLocationJson = JsonHelper.getElement(json, "ipLocation")
        val ipLocationJson1 = if (ipLocationJson != null) JsonObjects.toObject(ipLocationJson) else null
        // An existing ip info object is updated in place. A new one is created and set on the
        // manager only when none exists.
        if (ipLocationJson1 != null) {
            var ipInfo = locationManager.ipLocationInfo
            if (ipInfo == null) {
                ipInfo = LocationIdStore()
                locationManager.setIpLocationInfo(ipInfo)
            }
            ipInfo.readFromJson(ipLocationJson1)
        }
        var fixedHomeId: String? = null
        var tmp = JsonHelper.getString(json, "homeLocationId")
        // The stored home id is kept only if the cache knows it. Otherwise fixedHomeId stays null
        // and is set to null below.
        if (tmp != null) {
            if (LocationInfoCache.getOrNull(tmp) == null) {
                severe("home not found in LocationInfoCache, homeId=" + tmp)
            } else {
                try {
                    p("locationManager.fixedHomeId=" + locationManager.fixedHomeId + ", homeId=" + tmp)
                    fixedHomeId = tmp
                } catch (e: DuplicateRecentLocationException) {
                    severe(e)
                    AppLogger.report(e)
                }
            }
        }
        tmp = JsonHelper.getString(json, "selectedId")
        var selectedId: String? = null
        if (tmp != null) {
            val resolvedSelectedId = locationManager.resolveId(tmp)
            // The cache check uses the resolved id, but the raw stored id is what gets selected.
            // When the lookup fails, the selection falls back to the restored home id, or to #home
            // when there is none.
            if (LocationInfoCache.getOrNull(resolvedSelectedId) == null) {
                severe("selectedId not found in LocationInfoCache, resolvedSelectedId=" + resolvedSelectedId)
                selectedId = if (fixedHomeId == null) "#home" else fixedHomeId
            } else {
                selectedId = tmp
            }
            locationManager.setSelectedLocationId(selectedId)
        }
        // Called even when no home id was stored, so the home id is always set, possibly to null,
        // after the selection.
        locationManager.setFixedHomeId2(fixedHomeId)
        val visitedJson = JsonHelper.getElement(json, "visitedLocations")
        val gnIdsJson = if (visitedJson != null) JsonObjects.toArray(visitedJson) else null
        // Receives null when visitedLocations is absent.
        locationManager.geoWatcher.readJson(gnIdsJson)
        restoring = false
    }

    /**
     * Rebuilds recentIds and recentMap from the saved location array, reading at most 70 entries.
     * Entries that are not objects, that have no cache entry or that repeat an id are skipped. A
     * missing id, or a normalized id without the gn: prefix, throws.
     */
    private fun readRecentLocations(json: JsonObject?) {
        checkThread()

        val parent = json ?: return
        // A missing or non-array location element makes this cast throw.
        val list = JsonHelper.getElement(parent, "location") as JsonArray
        val size = list.size.coerceAtMost(70)
        // Starts from an empty list, but recentMap is not cleared here, so an id already in it is
        // treated as a duplicate.
        locationManager.setRecentIds(ArrayList())

        var firstRecent = -1
        var lastFavorite = -1
        var needRecentsOrderCorrection = false
        for (i in 0..size - 1) {
            val obj: JsonElement = list.get(i)

            if (obj !is JsonObject) {
                AppLogger.putValue("ob", obj.toString())
                AppLogger.report(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }

            val locationJson = list.get(i) as JsonObject
            val rawId = JsonHelper.getString(locationJson, "id") ?: throw NullPointerException("id is null")
            val isFavorite = JsonHelper.getBoolean(locationJson, "isFavorite", false)
            val id = LocationIds.normalizeId(rawId)
            val info = LocationInfoCache.getOrNull(id)
            if (info == null) {
                severe("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=" + id)
                AppLogger.putValue("id", id)
                AppLogger.report((IllegalStateException("info missing, location restore skipped")))
                restoreSkipped = true
                continue
            }

            if (!id.startsWith("gn:")) {
                throw IllegalStateException("gn missing, id=" + id)
            }
            if (locationManager.recentMap.get(id) != null) {
                AppLogger.putValue("id", id)
                AppLogger.report((IllegalStateException("Location is already added")))
                continue
            }
            if (isFavorite) {
                lastFavorite = i
            } else {
                if (!isFavorite) {
                    if (firstRecent == -1) {
                        firstRecent = i
                    }
                }
            }
            // Becomes true as soon as both a favorite and a plain entry have been seen, even when
            // they are already in order. So the sort below runs whenever both kinds are present.
            if (lastFavorite != -1 && firstRecent != -1) {
                if (DebugFlags.checkRecentOrder && lastFavorite >= firstRecent) {
                    throw IllegalStateException("Recent locations must be located below favorites")
                }
                if (lastFavorite > firstRecent) {
                    AppLogger.putValue("f_r", lastFavorite.toString() + ", " + firstRecent)
                    AppLogger.report((RuntimeException("Recent locations must be located below favorites")))
                }
                needRecentsOrderCorrection = true
            }
            locationManager.recentIds.add(id)
            locationManager.recentMap.put(id, LocationManager.RecentLocation(isFavorite))
        }
        // The comparator ranks favorites 0 and plain entries 1, and sortWith is stable, so each
        // group keeps its stored order. For example, [A plain, B favorite, C plain] becomes [B, A,
        // C].
        if (needRecentsOrderCorrection) {
            val list = locationManager.recentIds
            if (list.size > 1) {
                // favorites go first
                list.sortWith(
                    object : Comparator<String> {
                        override fun compare(o1: String, o2: String): Int {
                            val recent =
                                locationManager.recentMap.get(o1)
                                    ?: throw IllegalStateException("recent is null")
                            val isFavorite1 = if (!(recent as LocationManager.RecentLocation).favorite) 1 else 0
                            val recent2 =
                                locationManager.recentMap.get(o2)
                                    ?: throw IllegalStateException("recent is null")
                            val isFavorite2 = if (!(recent2 as LocationManager.RecentLocation).favorite) 1 else 0
                            return compareValues(isFavorite1, isFavorite2)
                        }
                    })
            }
        }
    }

    /**
     * Queues a delete for the id at most once and drops any pending insert of it, so the next
     * write does not store a location that is gone.
     */
    private fun removeLocation(id: String) {
        if (!removedIds.contains(id)) removedIds.add(id)
        changedIds.remove(id)
        requestValidation()
    }

    /**
     * Must be constructed on the main thread. Add and remove events are ignored while the cache is
     * loading, so entries from that load are not queued for writing back. A change event during
     * loading fails the check.
     */
    init {
        AppContext.mainThread().checkThread()

        LocationInfoCache.onAdd.add(object : EventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                if (LocationInfoCache.isLoading()) return
                onLocationAdded(value)
            }
        })

        LocationInfoCache.onRemove.add(object : EventListener<LocationInfo> {
            override fun onEvent(value: LocationInfo) {
                if (LocationInfoCache.isLoading()) return
                onLocationRemoved(value)
            }
        })

        LocationInfoCache.onChange.add(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                check(!LocationInfoCache.isLoading()) { "Unexpected onChange while LocationInfoCache is still loading" }
                // A change event carries PendingData whose queries name the changed locations.
                // Each location is fetched again from the cache and marked changed.
                val event = ((value as DataEvent).data as LocationInfoCache.PendingData)
                val tmp = event.queries
                for (query in tmp as Iterable<LocationQuery>) {
                    val info = LocationInfoCache.getOrThrow(query.getId())
                    onLocationChanged(info)
                }
            }
        })
    }


    /**
     * Turning ready on runs any validation already requested. Turning it off stops new writes from
     * being created but leaves a running write alone.
     */
    fun setReady(value: Boolean) {
        if (ready == value) return
        ready = value
        runValidationIfReady()
    }

    /**
     * Snapshot of one location id and its JSON, taken when the write task was built; equality and
     * hash use both values.
     */
    class LocationInfoParcel(id: String, json: String) {

        val locationId = id
        val infoJson = json

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is LocationInfoParcel) return false

            if (locationId != other.locationId) return false
            if (infoJson != other.infoJson) return false

            return true
        }

        override fun hashCode(): Int {
            var result = locationId.hashCode()
            result = 31 * result + infoJson.hashCode()
            return result
        }

        override fun toString(): String {
            return "LocationInfoParcel(id=" + locationId + ", json=" + infoJson + ")"
        }

        companion object {
            /**
             * Serializes each id's cache entry in order, giving one parcel per id, repeats
             * included.
             */
            fun parcelsFromIds(ids: List<String>): MutableList<LocationInfoParcel> {
                val parcels = ArrayList<LocationInfoParcel>()
                for (locationId in ids) {
                    val info = LocationInfoCache.getOrThrow(locationId)
                    parcels.add(LocationInfoParcel(locationId, info.toJsonString()))
                }
                return parcels
            }
        }
    }

    /**
     * Builds the full state as one JSON string: settings keys at the top level plus a
     * recentLocations object holding the location array, the same shape readJson accepts.
     */
    fun toJson(): String {
        val locationManagerJson = LinkedHashMap<String, JsonElement>()
        writeLocationSettings(locationManagerJson)
        val recentJson = LinkedHashMap<String, JsonElement>()
        writeRecentLocations(recentJson)
        JsonHelper.putElement(locationManagerJson, "recentLocations", JsonObject(recentJson))
        return JsonHelper.stringify(JsonObject(locationManagerJson))
    }

    val isRestoreSkipped: Boolean
        get() = restoreSkipped

    val isRestoring: Boolean
        get() = restoring

    /**
     * Recent locations are restored before the settings, so recentIds is already rebuilt when the
     * selected and home ids are set.
     */
    fun readJson(parent: JsonObject) {
        readRecentLocations(JsonHelper.getObject(parent, "recentLocations"))
        readLocationSettings(parent)
    }

    /**
     * The snapshot is taken when the next write task is built, not now, so it reflects the state
     * at that moment.
     */
    fun requestFullSave() {
        fullSaveRequested = true
        requestValidation()
    }

    /**
     * Entry points that read or change the queued state call this to stay on the main thread. The
     * write task itself only touches the data captured for it.
     */
    private fun checkThread() {
        AppContext.mainThread().checkThread()
    }
}
