/*
 * Builds two radar server request URLs from a base URL: the capabilities endpoint, and the token
 * endpoint with user and password as percent-encoded query values. Both add a slash only when the
 * base lacks one, through a shared helper.
 */
package yo.lib.mp.model.radar

object RadarServer {
    private const val authPath = "authorize/token"
    private const val capabilitiesPath = "api/v1/capabilities"
    const val authorizationHeader = "Authorization"

    /**
     * Reads the last character, so the builder must not be empty; an empty base URL makes this
     * throw.
     */
    private fun appendIfMissing(builder: StringBuilder, c: Char) {
        if (builder.last() != c) builder.append(c)
    }

    private fun encodeQueryValue(value: String): String {
        val hex = "0123456789ABCDEF"
        val out = StringBuilder()
        for (b in value.encodeToByteArray()) {
            // Masking with 0xFF maps the negative bytes of multi-byte UTF-8 characters into
            // 128..255, which fall outside the kept ranges and are written as two hex digits; a
            // space becomes %20.
            val i = b.toInt() and 0xFF
            val ch = i.toChar()
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '-' || ch == '.' || ch == '_' || ch == '~') {
                out.append(ch)
            } else {
                out.append('%').append(hex[i shr 4]).append(hex[i and 0x0F])
            }
        }
        return out.toString()
    }

    fun buildCapabilitiesUrl(baseUrl: String): String {
        val builder = StringBuilder()
        builder.append(baseUrl)
        appendIfMissing(builder, '/')
        builder.append(capabilitiesPath)
        return builder.toString()
    }

    fun buildAuthUrl(baseUrl: String, user: String, password: String): String {
        check(baseUrl.isNotEmpty())

        val builder = StringBuilder()
        builder.append(baseUrl)
        appendIfMissing(builder, '/')
        builder.append(authPath)
        appendIfMissing(builder, '?')
        builder.append("user=")
        builder.append(encodeQueryValue(user))
        appendIfMissing(builder, '&')
        builder.append("password=")
        builder.append(encodeQueryValue(password))
        return builder.toString()
    }
}
