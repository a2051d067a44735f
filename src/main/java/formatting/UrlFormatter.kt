package formatting

object UrlFormatter {
    /** A URL as shown to the user: without its scheme, "www." and a trailing slash. */
    fun format(url: String): String = url.substringAfter("://").removePrefix("www.").removeSuffix("/")
}
