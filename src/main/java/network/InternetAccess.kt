package network

/**
 * A lock on the app's own internet use (set while debugging offline behaviour): nothing is sent
 * while it is on.
 */
object InternetAccess {
    @JvmField
    var locked = false

    @JvmStatic
    fun isLocked(): Boolean = locked
}
