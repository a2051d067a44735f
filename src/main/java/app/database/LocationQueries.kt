/*
 * Reads and writes the location table, keyed by id with a non-null value, through the shared
 * driver. selectAll and selectById return Query objects that listen on "location". insert upserts
 * and delete removes a row, and both then notify "location", so those queries re-run. Each
 * statement has its own integer identifier for the driver's statement cache.
 */
package app.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The queries of Location.sq.
 */
class LocationQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * The factory takes the table list, so listening on "location" needs no extra class. Both
     * columns are NOT NULL, hence the !!.
     */
    fun <T : Any> selectAll(mapper: (id: String, value: String) -> T): Query<T> =
        Query(1196442497, arrayOf("location"), driver, "Location.sq", "selectAll", "SELECT * FROM location") { cursor ->
            mapper(cursor.getString(0)!!, cursor.getString(1)!!)
        }

    fun selectAll(): Query<Location> = selectAll { id, value ->
        Location(id, value)
    }

    fun <T : Any> selectById(id: String, mapper: (id: String, value: String) -> T): Query<T> =
        SelectByIdQuery(id) { cursor ->
            mapper(cursor.getString(0)!!, cursor.getString(1)!!)
        }

    fun selectById(id: String): Query<Location> = selectById(id) { id_, value ->
        Location(id_, value)
    }

    /**
     * Inserting an id that already exists replaces its value.
     */
    fun insert(id: String, value: String) {
        driver.execute(-1329374625, """INSERT OR REPLACE INTO location(id, value) VALUES (?, ?)""", 2) {
            bindString(0, id)
            bindString(1, value)
        }
        notifyQueries(-1329374625) { emit ->
            emit("location")
        }
    }

    /**
     * Deleting an id that does not exist changes no row but still notifies listeners.
     */
    fun delete(id: String) {
        driver.execute(-1329426225, """DELETE FROM location WHERE id = ?""", 1) {
            bindString(0, id)
        }
        notifyQueries(-1329426225) { emit ->
            emit("location")
        }
    }

    /**
     * The id is bound again on every execution. The query re-runs on any change to location, even
     * a change to another id.
     */
    private inner class SelectByIdQuery<out T : Any>(
        val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("location", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("location", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1519331300, """SELECT * FROM location WHERE id = ?""", mapper, 1) {
                bindString(0, id)
            }

        override fun toString(): String = "Location.sq:selectById"
    }
}
