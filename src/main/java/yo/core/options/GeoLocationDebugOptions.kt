package yo.core.options

/**
 * The location service the geo-location monitor uses in a debug build; null for its default.
 */
class GeoLocationDebugOptions {
    var locationServiceId: String? = null

    companion object {
        @JvmField
        val instance = GeoLocationDebugOptions()
    }
}
