package encoding

import java.util.Base64

/**
 * The URL-safe Base64 form of data.
 */
object UrlEncoder {
    /**
     * The bytes of URL-safe Base64 text; throws IllegalArgumentException on other text.
     */
    @JvmStatic
    fun decode(text: String): ByteArray? = Base64.getUrlDecoder().decode(text)
}
