package app.map

/**
 * Whether the stations map screen can open. Here it is a list of the stations in place of the map
 * (the map SDK is not served), so it always can.
 */
object MapSupport {
    fun isAvailable(): Boolean = true
}
