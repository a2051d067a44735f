package host

/**
 * A log the host's factory hands out.
 */
interface Logger {
    fun log(tag: String, message: String)
}
