package util

import java.net.URLDecoder

object UrlUtils {
    /**
     * The decoded value of the query parameter; null when the url has none of that name.
     */
    @JvmStatic
    fun getParameter(url: String, name: String): String? {
        val query = url.substringAfter('?', "")
        for (pair in query.split('&')) {
            val key = pair.substringBefore('=')
            if (key == name) return URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
        return null
    }
}
