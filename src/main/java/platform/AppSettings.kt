package platform

import android.content.Context
import android.content.SharedPreferences
import app.core.AppContext

/**
 * The app's small settings kept by Android (SharedPreferences), by key.
 */
object AppSettings {
    private val prefs: SharedPreferences
        get() = AppContext.getContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(key: String): String? = prefs.getString(key, null)

    /** 0 when the key is not set. */
    @JvmStatic
    fun getInt(key: String): Int = prefs.getInt(key, 0)

    /** 0 when the key is not set. */
    @JvmStatic
    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    @JvmStatic
    fun setLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    /** null removes the key. */
    @JvmStatic
    fun setString(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    @JvmStatic
    fun putString(key: String, value: String?) = setString(key, value)

    /** Every setting, one "key=value" line each. */
    fun describe(): String = prefs.all.entries.joinToString("") { it.key + "=" + it.value + "\n" }
}
