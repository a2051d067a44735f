/*
 * Reads and writes the keyValue table through the shared driver. put upserts a row and then
 * notifies the "keyValue" table name, and selectByKey returns a Query that listens on that same
 * name, so live queries re-run after each put. The integer identifiers tag each statement for the
 * driver's statement cache.
 */
package app.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The queries of KeyValue.sq.
 */
class KeyValueQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Column 0 is the primary key and is never null, so it takes !!; column 1 may be null.
     */
    fun <T : Any> selectByKey(key: String, mapper: (key: String, value: String?) -> T): Query<T> =
        SelectByKeyQuery(key) { cursor ->
            mapper(cursor.getString(0)!!, cursor.getString(1))
        }

    fun selectByKey(key: String): Query<KeyValue> = selectByKey(key) { key_, value ->
        KeyValue(key_, value)
    }

    /**
     * A null value stores SQL NULL, and an existing key is overwritten instead of failing.
     */
    fun put(key: String, value: String?) {
        driver.execute(-1469338110, """INSERT OR REPLACE INTO keyValue(key, value) VALUES (?, ?)""", 2) {
            bindString(0, key)
            bindString(1, value)
        }
        // Without this call, queries watching keyValue would keep showing the old value.
        notifyQueries(-1469338110) { emit ->
            emit("keyValue")
        }
    }

    /**
     * Rebinds the key on each execution and re-runs when any keyValue row changes, not only this
     * key.
     */
    private inner class SelectByKeyQuery<out T : Any>(
        val key: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("keyValue", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("keyValue", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1752416462, """SELECT * FROM keyValue WHERE key = ?""", mapper, 1) {
                bindString(0, key)
            }

        override fun toString(): String = "KeyValue.sq:selectByKey"
    }
}
