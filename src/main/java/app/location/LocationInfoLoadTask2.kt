/*
 * Loads one location, with its parent city if it names one, from the local database on the worker
 * controller, then caches both in LocationId on the main controller. doRun runs a
 * LocationInfoLoader synchronously and then takes one of three paths: it finishes with the
 * loader's error, finishes empty when nothing was found, or posts applyResult to the main
 * controller. Because isAutoFinish is off, the task ends only through done or errorFinish.
 */
package app.location

import app.cash.sqldelight.TransactionWithoutReturn
import app.core.AppContext
import app.database.AppDatabase
import app.logging.AppLogger
import app.storage.DatabaseHolder
import rs.core.RsError
import rs.core.severe
import rs.core.task.ExecutableTask

class LocationInfoLoadTask2(
    private val locationId: String,
) : ExecutableTask(AppContext.getWorkerController()) {
    var location: LocationInfo? = null
        private set

    fun getInfo(): LocationInfo? = location

    init {
        isAutoFinish = false
    }

    /**
     * Runs on the main controller. The city goes into LocationId first because addInfo throws for
     * a location whose city is not cached yet. location is set before done, so finish handlers can
     * read it.
     */
    private fun applyResult(
        loader: LocationInfoLoader,
        info: LocationInfo,
    ) {
        loader.cityLocation?.let { cityInfo ->
            LocationId.addInfo(cityInfo)
        }
        LocationId.addInfo(info)
        location = info
        done()
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        // Drops the result once finished, so getInfo returns null from then on.
        location = null
    }

    override fun doRetry(retry: Boolean) {
        super.doRetry(retry)
    }

    override fun doRun() {
        val loader =
            LocationInfoLoader(
                locationId,
            )
        try {
            loader.run()
            // A cancelled task returns here without calling done or errorFinish.
            if (isCancelled) return
            val error = loader.error
            if (!(error == null)) {
                errorFinish(error)
                return
            }
            val info = loader.location
            // A missing row gives a null location and no error, which finishes the task without a
            // result.
            if (info == null) {
                done()
                return
            }
            AppContext.getMainController().post { applyResult(loader, info!!) }
        } catch (e: Exception) {
            severe(e.stackTraceToString())
            throw e
        }
    }

    class LocationInfoLoader(
        private val locationId: String,
    ) : Runnable {
        var location: LocationInfo? = null
            private set
        var cityLocation: LocationInfo? = null
            private set
        var error: RsError? = null
            private set

        private fun loadInTransaction(db: AppDatabase, tx: TransactionWithoutReturn) {
            // A rollback, for instance after an exception rethrown below, sets a generic error
            // through onTransactionError; a commit does nothing.
            tx.afterRollback { this.onTransactionError() }
            tx.afterCommit { this.emptyAction() }

            try {
                val entity = db.locationQueries.selectById(locationId).executeAsOneOrNull()
                if (entity == null) {
                    return
                }
                location = LocationInfo.fromJson(entity.json)
                if (location == null) {
                    error = RsError("error", "Parse location json error")
                    return
                }
                // A location that names a city needs the city's row too, looked up by its
                // denormalized id. The city is parsed and set as the location's parent, and a
                // missing row or failed parse sets error.
                if ((location!!.serverInfo).hasCity()) {
                    val cityId = LocationIds.denormalize((location!!.serverInfo).requireCity())
                    val ce = db.locationQueries.selectById(cityId).executeAsOneOrNull()
                    if (ce == null) {
                        error = RsError("error", "city not found for " + cityId)
                        return
                    }
                    val locationInfo = LocationInfo.fromJson(ce.json)
                    location!!.setParent(locationInfo)
                    cityLocation = locationInfo
                    if (cityLocation == null) {
                        error = RsError("error", "Parse json error")
                        return
                    }
                }
            } catch (e: Exception) {
                severe(e.stackTraceToString())
                throw e
            }
        }

        private fun onTransactionError() {
            AppLogger.logException(IllegalStateException("jsonMap transaction error, LocationInfo was not loaded, id=" + locationId + "."))
            error = RsError("error", "Error")
        }

        private fun emptyAction() {
        }

        override fun run() {
            val db = DatabaseHolder.getDatabase()
            try {
                // With noEnclosing false, the block may join a transaction already open on this
                // thread. Exceptions that escape it are logged here and do not reach doRun.
                db.transaction(
                    false,
                ) { this@LocationInfoLoader.loadInTransaction(db, this) }
            } catch (e: Exception) {
                AppLogger.logException(e)
            }
        }
    }
}
