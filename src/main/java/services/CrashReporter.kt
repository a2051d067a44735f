package services

/**
 * A crash-reporting service: custom keys, log lines and non-fatal exceptions.
 */
interface CrashReporter {
    fun setLongKey(key: String, value: Long)

    fun setBooleanKey(key: String, value: Boolean)

    fun setIntKey(key: String, value: Int)

    fun setFloatKey(key: String, value: Float)

    fun setStringKey(key: String, value: String?)

    fun recordException(e: Throwable)

    fun log(s: String)

    fun sendReports()
}
