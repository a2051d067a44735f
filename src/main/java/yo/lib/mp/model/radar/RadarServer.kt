package yo.lib.mp.model.radar

object RadarServer {
    private const val authPath = "authorize/token"
    private const val capabilitiesPath = "api/v1/capabilities"
    const val authorizationHeader = "Authorization"

    private fun appendIfMissing(builder: StringBuilder, c: Char) {
        if (builder.last() != c) builder.append(c)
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
        builder.append(user)
        appendIfMissing(builder, '&')
        builder.append("password=")
        builder.append(password)
        return builder.toString()
    }
}
