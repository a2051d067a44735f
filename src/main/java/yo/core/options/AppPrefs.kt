package yo.core.options

import platform.AppSettings

/**
 * The app's own settings that live outside the options file.
 */
object AppPrefs {
    @JvmStatic
    fun getClientId(): String? = AppSettings.getString("clientId")

    @JvmStatic
    fun setClientId(value: String) {
        AppSettings.setString("clientId", value)
    }

    /** The servers' root domain the app was given. */
    @JvmStatic
    fun getRootDomain(): String? = AppSettings.getString("rootDomain")

    /** The servers' root domain the user chose; it wins over any other. */
    @JvmStatic
    fun getUserRootDomain(): String? = AppSettings.getString("userRootDomain")

    @JvmStatic
    fun setUserRootDomain(value: String?) {
        AppSettings.setString("userRootDomain", value)
    }

    /** When the app last went to the background; 0 when it has not, or came back since. */
    @JvmStatic
    fun getAppPauseTimestamp(): Long = AppSettings.getLong("appPauseTimestamp")

    @JvmStatic
    fun setAppPauseTimestamp(value: Long) {
        AppSettings.setLong("appPauseTimestamp", value)
    }
}
