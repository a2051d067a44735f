/*
 * Builds the app's SQLite database object over one SqlDriver. invoke wraps the driver in a private
 * implementation that makes one query object per table. Schema creates the keyValue and location
 * tables at version 1. Both query objects use the same driver, so writes through one are seen by
 * reads through the other.
 */
package app.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * The app's database, as SQLDelight generates it from the .sq files in src/main/sqldelight/app/database.
 */
interface AppDatabase : Transacter {
    val keyValueQueries: KeyValueQueries

    val locationQueries: LocationQueries

    /**
     * Returns the same LocationQueries instance as locationQueries, not a second query set.
     */
    val locationInfoQueries: LocationQueries
        get() = locationQueries

    companion object {
        val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = AppDatabaseImpl.Schema

        /**
         * The constructor creates no tables, so the schema must already be applied to the driver
         * before any query runs.
         */
        operator fun invoke(driver: SqlDriver): AppDatabase = AppDatabaseImpl(driver)
    }
}

private class AppDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), AppDatabase {
    override val keyValueQueries: KeyValueQueries = KeyValueQueries(driver)

    override val locationQueries: LocationQueries = LocationQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version: Long
            get() = 1

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(null, """
                |CREATE TABLE keyValue (
                |    key TEXT NOT NULL PRIMARY KEY,
                |    value TEXT
                |)
                """.trimMargin(), 0)
            driver.execute(null, """
                |CREATE TABLE location (
                |    id TEXT NOT NULL PRIMARY KEY,
                |    value TEXT NOT NULL
                |)
                """.trimMargin(), 0)
            return QueryResult.Value(Unit)
        }

        // Returns at once for every pair of versions and never touches the driver.
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> = QueryResult.Value(Unit)
    }
}
