package app.location

import app.core.AppContext
import app.storage.DatabaseHolder
import rs.core.task.ExecutableTask

/**
 * Reads one location's info from the app's database off the main thread; getInfo() is null when
 * the database has no row for it. Without a location id it only opens the database, as the host
 * load does before the first lookups.
 */
class LocationInfoDbLoadTask(private val locationId: String? = null) : ExecutableTask(AppContext.getExecutor()) {
    private var info: LocationInfo? = null

    fun getInfo(): LocationInfo? = info

    override fun doRun() {
        val db = DatabaseHolder.getDatabase()
        val id = locationId ?: return
        val row = db.locationQueries.selectById(LocationIds.normalizeIdRequired(id)).executeAsOneOrNull() ?: return
        info = LocationInfo.fromJsonString(row.value)
    }
}
