package credentials

import platform.AppSettings

/**
 * The radar server's login, from the device's settings ("radarLogin", "radarPassword"); null
 * until they are set.
 */
object ForecaCredentials {
    fun getLogin(): String? = AppSettings.getString("radarLogin")

    fun getPassword(): String? = AppSettings.getString("radarPassword")

    fun set(login: String?, password: String?) {
        AppSettings.setString("radarLogin", login)
        AppSettings.setString("radarPassword", password)
    }
}
