package z8

/**
 * The authority of the app's desk clock content provider; the host sets it.
 */
object ClockProviderConfig {
    private var authority: String? = null

    @JvmStatic
    fun setAuthority(value: String) {
        authority = value
    }
}
