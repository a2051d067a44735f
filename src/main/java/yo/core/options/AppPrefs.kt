package yo.core.options

import platform.AppSettings

/**
 * The app's own settings that live outside the options file.
 */
object AppPrefs {
    /**
     * The object itself, for the callers that ask for the instance.
     */
    val instance: AppPrefs
        get() = this

    @get:JvmName("rootDomainValue")
    @set:JvmName("rootDomainValue")
    var rootDomain: String?
        get() = getRootDomain()
        set(value) = setRootDomain(value)

    @get:JvmName("ruConfigFetchPolicyValue")
    val ruConfigFetchPolicy: String?
        get() = getRuConfigFetchPolicy()

    @get:JvmName("ruConfigLastDownloadGmtValue")
    @set:JvmName("ruConfigLastDownloadGmtValue")
    var ruConfigLastDownloadGmt: Long
        get() = getRuConfigLastDownloadGmt()
        set(value) = setRuConfigLastDownloadGmt(value)

    /** The location onboarding has been shown (it asks for the location permission itself). */
    @JvmStatic
    val isLocationOnboardingSeen: Boolean
        get() = AppSettings.getString("locationOnboardingSeen") == "true"

    @JvmStatic
    fun setLocationOnboardingSeen(value: Boolean) {
        AppSettings.setString("locationOnboardingSeen", value.toString())
    }

    @JvmStatic
    fun getClientId(): String? = AppSettings.getString("clientId")

    @get:JvmName("clientIdValue")
    val clientId: String?
        get() = getClientId()

    /** How many times the main screen has been started. */
    val activitySessionCount: Long
        get() = LaunchStats.getSessionCount()

    @JvmStatic
    fun setClientId(value: String) {
        AppSettings.setString("clientId", value)
    }

    /** The servers' root domain the app was given. */
    @JvmStatic
    fun getRootDomain(): String? = AppSettings.getString("rootDomain")

    @JvmStatic
    fun setRootDomain(value: String?) {
        AppSettings.setString("rootDomain", value)
    }

    /** When the app's unused files are next due to be purged (GMT ms); 0 when never. */
    @JvmStatic
    fun getNextFilesPurgeGmt(): Long = AppSettings.getLong("nextFilesPurgeGmt")

    @JvmStatic
    fun setNextFilesPurgeGmt(value: Long) {
        AppSettings.setLong("nextFilesPurgeGmt", value)
    }

    /** The country code of the home location when it was last known; null when never known. */
    @JvmStatic
    fun getLastHomeCountryCode(): String? = AppSettings.getString("lastHomeCountryCode")

    /** Which devices download the ru config: "all", "ru_locale", or none when unset. */
    @JvmStatic
    fun getRuConfigFetchPolicy(): String? = AppSettings.getString("ruConfigFetchPolicy")

    @JvmStatic
    fun getRuConfigLastDownloadGmt(): Long = AppSettings.getLong("ruConfigLastDownloadGmt")

    @JvmStatic
    fun setRuConfigLastDownloadGmt(value: Long) {
        AppSettings.setLong("ruConfigLastDownloadGmt", value)
    }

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
    fun getStartTime(): Long = getAppPauseTimestamp()

    @JvmStatic
    fun setAppPauseTimestamp(value: Long) {
        AppSettings.setLong("appPauseTimestamp", value)
    }
}
