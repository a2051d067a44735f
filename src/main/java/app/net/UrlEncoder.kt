package app.net

import java.net.URLEncoder

/**
 * Text as a URL query value (UTF-8, percent-encoded).
 */
object UrlEncoder {
    @JvmStatic
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
