/*
 * Builds the SQLDelight Android driver for the named database file from AppDatabase's schema and
 * the app context.
 */
package app.database

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.core.AppContext as AppContext2

class DatabaseFactory {
    fun createDatabase(dbName:String): SqlDriver {
        return AndroidSqliteDriver(AppDatabase.schema, AppContext2.getContext(), dbName)
    }
}
