/*
 * Loads saved location data from the database and turns it into the live location state when the
 * app starts. doInit queues a DbLoadTask, which reads the stored "location" JSON and every
 * location row inside one transaction on the task thread. When that task finishes, onDbLoadFinish
 * runs on the callback path: it resets the manager, fills LocationInfoCache with copies of the
 * loaded entries, applies the home JSON, then adds the fixed built-in entries. It also marks home
 * as ready and schedules an update, and may add a wait on the manager's current task so this
 * composite finishes only after that task.
 */
package app.location

import app.cash.sqldelight.TransactionWithoutReturn
import app.core.AppContext
import app.database.AppDatabase
import jsonutil.JsonObjects
import app.json.JsonHelper
import app.logging.AppLogger
import app.storage.DatabaseHolder
import app.storage.DatabaseHolder as DatabaseAccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.RsError
import rs.core.log
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.ExecutableTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WaitTask
import app.location.LocationId as LocationInfoCache

internal class LocationManagerLoadTask(private val locationManager: LocationManager) : CompositeTask() {

    override fun doFinish(e: TaskEvent) {
        log("LocationManagerLoadTask.doFinish()")
    }

    /**
     * Clears pendingUpdates only after the superclass has run its own finish steps, so any pending
     * work is still visible during them.
     */
    override fun doAfterFinish() {
        super.doAfterFinish()

        this.locationManager.pendingUpdates = null
    }

    /**
     * Method dispatched from callback.
     */
    private fun onDbLoadFinish(e: TaskEvent) {
        // The cast holds because onDbLoadFinish is registered only as the finish callback of the
        // DbLoadTask created in doInit.
        val dbTask = e.task as DbLoadTask

        // Reset and clear come first so that entries from an earlier load cannot mix with the
        // freshly loaded ones.
        this.locationManager.reset()

        LocationInfoCache.clear()

        // Cities go in before the home JSON is applied, so anything the home controller looks up
        // in the cache is already present.
        applyLoadedCities(dbTask.cities)

        if (dbTask.json != null) {
            this.locationManager.homeController.applyHomeJson(dbTask.json!!)
        }

        // check if there are already cities
        this.needsDefaults = LocationInfoCache.all().isEmpty()

        LocationInfoCache.setLoaded(false)

        // Runs on every load, but addOxford returns early when that id is already cached, so it is
        // never added twice.
        addOxford()


        if (this.needsDefaults) {
            // Only runs when the database gave no usable city; it also switches the manager to
            // GLOBAL_ADDED mode.
            addDefaultLocations2()
        }

        if (this.locationManager.homeController.isHomeSet) {
            // A saved home location needs a fresh update, so the state is flagged dirty before
            // scheduleUpdate runs below.
            this.locationManager.updateState.isDirty = true

        }

        this.locationManager.homeController.isHomeReady = true

        this.locationManager.scheduleUpdate()


        val locationIdResolver = this.locationManager
        // If the manager's current task is still running, it is wrapped in a WaitTask and added as
        // a child, so this composite cannot finish until that task does.
        var t = locationIdResolver.currentTask()
        if (t.isRunning) {
            t = WaitTask(t)

            this.add(t)
        }
    }

    /**
     * Reads the database on the task controller's thread and holds the results in json and cities
     * until its own doAfterFinish clears them. The finish callback must therefore read both fields
     * before that point.
     */
    class DbLoadTask : ExecutableTask(AppContext.taskController()) {
        var json: JsonObject? = null
            private set
        val cities = HashMap<String, LocationInfo>()

        override fun doAfterFinish() {
            super.doAfterFinish()

            // Drops the parsed JSON and the loaded map so they are not kept after the task ends;
            // readers must copy what they need earlier.
            json = null

            cities.clear()
        }

        override fun doRun() {
            val database = DatabaseAccess.getDatabase()

            try {
                // All reads share one transaction, so a failure in either query rolls back the
                // whole load.
                database.transaction {
                    loadFromDb(database, this@DbLoadTask, this)
                }
            } catch (e: Exception) {
                // An exception that escapes the transaction is only logged here. The rollback hook
                // has already error-finished the task, so doRun itself returns normally.
                AppLogger.error(e)
            }

        }

        companion object {

            private fun loadFromDb(
                database: AppDatabase,
                dbTask: DbLoadTask,
                st: TransactionWithoutReturn
            ) {
                // On rollback the task is marked as failed, so callers see an error finish instead
                // of an empty but successful load.
                st.afterRollback { onTransactionError(dbTask) }
                st.afterCommit { noopAction() }

                try {
                    // A missing key row or a null value leaves dbTask.json null, and
                    // onDbLoadFinish then skips applying the home JSON.
                    val mapEntity = database.keyValueQueries.selectByKey("location").executeAsOneOrNull()
                    if (mapEntity != null) {
                        val json = mapEntity.value
                        if (json != null) {
                            dbTask.json = JsonHelper.toJsonObject(json)
                        }
                    }

                    val cities = database.locationQueries.selectAll().executeAsList()
                    for (row in cities) {
                        // Rows that fromJson cannot parse are dropped without a log; the map is
                        // keyed by the row id, not by the id inside the JSON.
                        val info = LocationInfo.fromJson(row.value)
                        if (info != null) {
                            dbTask.cities[row.id] = info
                        }
                    }
                } catch (e: Exception) {
                    severe(e.stackTraceToString())

                    // Rethrowing after logging lets the transaction roll back, which fires the
                    // afterRollback hook set above.
                    throw e
                }

            }

            private fun onTransactionError(dbTask: DbLoadTask) {
                AppLogger.error(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))

                dbTask.errorFinish(RsError("error", "Error"))
            }

            private fun noopAction() {

            }
        }
    }

    /**
     * Set in onDbLoadFinish from whether the cache was empty after the database entries were
     * applied.
     */
    private var needsDefaults: Boolean = false

    override fun doInit() {
        log("LocationManagerLoadTask.doInit()")

        // The loaded flag is raised here and cleared in onDbLoadFinish, just before the built-in
        // entries are added.
        LocationInfoCache.setLoaded(true)

        val dbTask = DbLoadTask()
        dbTask.setOnFinishCallbackFun(::onDbLoadFinish)

        this.add(dbTask)
    }

    private fun applyLoadedCities(citiesMap: HashMap<String, LocationInfo>) {
        // Must run on the main thread because it writes to LocationInfoCache and binds each entry
        // to the main thread controller.
        AppContext.threadController().assertMain()

        // work on copies of the loaded infos
        val tmp = LinkedHashMap<String, LocationInfo>()

        for ((k, v) in citiesMap) {
            tmp[k] = v.copy()
        }

        for ((locId, locInfo2) in tmp) {


            locInfo2.setThreadController(AppContext.threadController())

            // A city-linked entry needs its city object before it can be cached. The city is taken
            // from the cache first, or else from the other loaded entries.
            if (locInfo2.record.isCityLinked) {
                val cityId = LocationIds.normalize(locInfo2.record.cityId)

                var cityInfo = LocationInfoCache[cityId]
                if (cityInfo != null) {
                    cityInfo.setThreadController(AppContext.threadController())
                }

                if (cityInfo == null) {
                    // Example: entry "a" links to city "c", and both are loaded. If "a" comes
                    // first, "c" is taken from tmp and cached here. When the loop later reaches
                    // "c", the null check below finds it already cached and does not add it again.
                    cityInfo = tmp[cityId]
                    if (cityInfo != null) {
                        LocationInfoCache.add(cityInfo)
                    } else {
                        AppLogger.addContext("id", locId)
                        AppLogger.addContext("cityId", cityId)
                        // The ids are attached as logger context so the error report shows which
                        // entry lost its city.
                        AppLogger.error(IllegalStateException("cityInfo missing"))

                        // Only the entry whose city cannot be found is skipped.
                        continue
                    }
                }

                locInfo2.setCity(cityInfo)
            }

            // Entries already cached, for example a city added through a linked entry above, are
            // not added a second time.
            if (LocationInfoCache[locId] == null) {
                LocationInfoCache.add(locInfo2)
            }
        }
    }


    private fun addOxford() {
        // Returns early when the entry is already cached, whether it came from the database or
        // from an earlier call.
        if (LocationInfoCache["gn:2640729"] != null) {
            return
        }

        val oxfordJson = "        {\n            \"landscape\": \"com.yowindow.village\",\n" +
                "\t\t    \"server\": {\n" +
                "                \"id\": \"gn:2640729\",\n" +
                "                \"name\": \"Oxford\",\n" +
                "                \"path\": \"2635167/6269131/2640729\",\n" +
                "                \"latitude\": \"51.75\",\n" +
                "                \"longitude\": \"-1.26\",\n" +
                "                \"e_time_zone\": \"01:00\",\n" +
                "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
                "                \"icao\": \"EGTK\",\n" +
                "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
                "            }\n" +
                "        }"

        val oxfordNode = JsonObjects.asObject(JsonHelper.fromString(oxfordJson))

        val oxford = LocationInfo(null)
        if (!oxford.loadFromJson(oxfordNode)) {
            // The embedded JSON is fixed, so a parse failure throws. The exception leaves
            // onDbLoadFinish before the home-ready flag and the update are set.
            throw RuntimeException("oxford data are broken")
        }

        LocationInfoCache.add(oxford)
    }

    private fun addDefaultLocations2() {
        log("addDefaultLocations()")

        this.locationManager.setMode(LocationManager.Mode.GLOBAL_ADDED)

        val json = "{\n\t\t\"location\" :[\n\t\t{\n         \"landscape\": \"com.yowindow.town\",\n\t\t  \"demo\": \"true\",\n         \"server\": {\n             \"id\": \"gn:3067696\",\n             \"name\": \"Prague\",\n             \"path\": \"3077311/3067695/3067696\",\n             \"latitude\": \"50.09\",\n             \"longitude\": \"14.42\",\n             \"e_time_zone\": \"2:00\",\n             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n             \"icao_id\": \"LKKB\",\n             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n            }\n        },\n        {\n\t\t     \"demo\": \"true\",\n            \"server\": {\n\"icao_distance\": \"1.82548\",\n\"id\": \"5128581\",\n\"latitude\": \"40.71\",\n\"longitude\": \"-74.01\",\n\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n\"p\": \"8175133\",\n\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n\"elevation\": \"57\",\n\"e_time_zone\": \"-5:00\",\n\"path\": \"6252001/5128638/5128581\",\n\"landscapes\": {\n\"l\": [\n{\n\"id\": \"640\",\n\"name\": \"Empire State Building\",\n\"v\": \"9\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"150\",\n\"name\": \"Liberty Statue\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"203\",\n\"name\": \"Lower Manhattan\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"geoname_id\": \"5128581\",\n\"name\": \"New York skyline\",\n\"id\": \"204\"\n},\n{\n\"id\": \"210\",\n\"name\": \"Brooklyn Bridge\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"147\",\n\"name\": \"Chrysler Building\",\n\"geoname_id\": \"5128581\"\n}\n]\n},\n\"country_name\": \"United States\",\n\"icao_name\": \"MANHATTAN/DWNTWN\",\n\"name\": \"New York\",\n\"icao_id\": \"KJRB\"\n}\n\t\t  },\n         {\n             \"landscape\": \"com.yowindow.valley\",\n\t\t      \"demo\": \"true\",\n             \"server\": {\n                 \"id\": \"gn:2775220\",\n                 \"name\": \"Innsbruck\",\n                 \"path\": \"2782113/2763586/2775220\",\n                 \"latitude\": \"47.26\",\n                 \"longitude\": \"11.39\",\n                 \"e_time_zone\": \"2:00\",\n                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n                 \"icao_id\": \"LOWI\",\n                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n                 \"currentProviderId\": \"metar\",\n                 \"forecastProviderId\": \"yrno\"\n             }\n         },\n\n\n        {\n            \"landscape\": \"com.yowindow.oriental\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:1850147\",\n                \"name\": \"Tokyo\",\n                \"path\": \"1861060/1850144/1850147\",\n                \"latitude\": \"35.61\",\n                \"longitude\": \"139.58\",\n                \"e_time_zone\": \"9:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"RJTT\",\n                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n            }\n        },\n        {\n            \"landscape\": \"com.yowindow.seaside\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:5368361\",\n                \"name\": \"Los Angeles\",\n                \"path\": \"6252001/5332921/5368361\",\n                \"latitude\": \"34.05\",\n                \"longitude\": \"-118.24\",\n                \"e_time_zone\": \"-8:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"KCQT\",\n                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n            }\n        },\n        {\n  \"demo\": \"true\",\n  \"server\": {\n    \"id\": \"2643743\",\n    \"name\": \"London\",\n    \"path\": \"2635167/6269131/2643743\",\n    \"latitude\": \"51.51\",\n    \"longitude\": \"-0.13\",\n    \"p\": \"7556900\",\n    \"elevation\": \"25\",\n    \"country_name\": \"United Kingdom\",\n    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n    \"e_time_zone\": \"01:00\",\n    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n    \"feature_code\": \"PPLC\",\n    \"icao_id\": \"EGRB\",\n    \"landscapes\": {\n        \"l\": [\n        {\n            \"id\": \"1717\",\n                \"v\": \"2\",\n            \"name\": \"Shard and Bridge Tower\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"id\": \"558\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"3\",\n            \"name\": \"Parliament\"\n        },\n        {\n            \"name\": \"Saint Paul Cathedral\",\n                \"v\": \"3\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"504\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"v\": \"2\",\n            \"name\": \"Ayuntamiento\",\n            \"id\": \"1852\"\n        },\n        {\n            \"id\": \"506\",\n                \"geoname_id\": \"2643743\",\n            \"name\": \"Tower Bridge\",\n            \"v\": \"3\"\n        },\n        {\n            \"id\": \"505\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"2\",\n            \"name\": \"Tower\"\n        },\n        {\n            \"v\": \"2\",\n                \"name\": \"London skyline\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"502\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"name\": \"Buckingham Palace\",\n            \"v\": \"2\",\n            \"id\": \"501\"\n        },\n        {\n            \"id\": \"1851\",\n                \"name\": \"North Bank\",\n            \"v\": \"2\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"name\": \"The Shard 2\",\n                \"geoname_id\": \"2643743\",\n            \"id\": \"2223\"\n        }\n]\n    }\n    }\n    }\n]\n       }"

        // The text holds one object whose "location" key is an array; each element becomes one
        // LocationInfo.
        val arr = JsonHelper.array(JsonObjects.asObject(JsonHelper.fromString(json)), "location") as JsonArray

        val ids = ArrayList<String>()
        for (item in arr) {
            val loc = LocationInfo(null)
            // The return value of loadFromJson is not checked here, unlike in addOxford, so each
            // entry is cached whatever it returns.
            loc.loadFromJson(item)

            ids.add(loc.id)

            LocationInfoCache.add(loc)
        }

        // The ids are passed in array order, the same order in which the entries were added to the
        // cache.
        locationManager.addRecents(ids, false)
    }
}
