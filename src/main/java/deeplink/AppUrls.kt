package deeplink

import android.net.Uri

/**
 * The app's own deep links ("yowindow://..."), which carry an event in their query.
 */
object AppUrls {
    const val SCHEME = "yowindow"

    @JvmStatic
    fun isAppUrl(url: String): Boolean = Uri.parse(url).scheme == SCHEME
}
