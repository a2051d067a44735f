package app.database

import i5.AppContext2
import si.AppDatabase
import u1.SqlDriver
import v1.AndroidSqliteDriver

class DatabaseFactory {
    /**
     * Returns a driver for the named database file, built on AppDatabase.schema.
     */
    fun createDatabase(dbName:String): SqlDriver {
        return AndroidSqliteDriver(AppDatabase.schema, AppContext2.getContext(), dbName)
    }
}
