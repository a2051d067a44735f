package app.storage

import android.content.Context
import app.core.AppContext
import app.database.AppDatabase
import app.database.DatabaseFactory

/**
 * The app's one database, opened on first use in the app's context.
 */
object DatabaseHolder {
    const val DATABASE_NAME = "app.db"

    private var database: AppDatabase? = null
    private var context: Context? = null

    @JvmStatic
    fun get(): AppDatabase = getDatabase()

    @JvmStatic
    @Synchronized
    fun getDatabase(): AppDatabase {
        val current = AppContext.getContext()
        var db = database
        // A new app context (a new process in tests) opens its own file.
        if (db == null || context !== current) {
            db = AppDatabase(DatabaseFactory().createDatabase(DATABASE_NAME))
            database = db
            context = current
        }
        return db
    }
}
