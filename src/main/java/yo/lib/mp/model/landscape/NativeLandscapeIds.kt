/*
 * Holds the ids of built-in landscapes, the list exposed as IDS, prefix checks and a one-step
 * legacy id remapping.
 */
package yo.lib.mp.model.landscape

import app.core.DebugFlags

object NativeLandscapeIds {
    const val NATIVE_ID_PREFIX = "com.yowindow."
    const val ID_LANDSCAPE_VILLAGE = "com.yowindow.village2"
    const val ID_LANDSCAPE_CLASSIC = "com.yowindow.village"
    const val ID_LANDSCAPE_OCEAN = "com.yowindow.ocean"
    const val ID_LANDSCAPE_STATION = "com.yowindow.station"
    const val ID_LANDSCAPE_TOWN = "com.yowindow.town"
    const val ID_LANDSCAPE_VALLEY = "com.yowindow.valley"
    const val ID_LANDSCAPE_AIRPORT = "com.yowindow.airport"
    const val ID_LANDSCAPE_SKY = "com.yowindow.sky"
    const val ID_LANDSCAPE_SEASIDE = "com.yowindow.seaside"
    const val ID_LANDSCAPE_AMERICANA = "com.yowindow.americana"
    const val ID_LANDSCAPE_ORIENTAL = "com.yowindow.oriental"

    /**
     * Lookups are single-step: village2 maps to village, but that result is not mapped again to
     * classic.
     */
    private val legacyMap: Map<String, String> = mapOf(
        ID_LANDSCAPE_CLASSIC to "com.yowindow.classic",
        ID_LANDSCAPE_VILLAGE to ID_LANDSCAPE_CLASSIC
    )
    private val releaseIds = arrayOf(
        ID_LANDSCAPE_CLASSIC,
        ID_LANDSCAPE_VILLAGE,
        ID_LANDSCAPE_OCEAN,
        ID_LANDSCAPE_STATION,
        ID_LANDSCAPE_TOWN,
        ID_LANDSCAPE_VALLEY,
        ID_LANDSCAPE_AIRPORT,
        ID_LANDSCAPE_SKY,
        ID_LANDSCAPE_SEASIDE,
        ID_LANDSCAPE_AMERICANA,
        ID_LANDSCAPE_ORIENTAL
    )
    @JvmField
    val IDS: Array<String>

    /**
     * Both branches give a fresh array with the same order as releaseIds, so changes made through
     * IDS do not reach releaseIds.
     */
    init {
        if (DebugFlags.IS_MOCK_ENABLED) {
            IDS = ArrayList<String>().apply { addAll(releaseIds) }.toTypedArray()
        } else {
            IDS = releaseIds.copyOf()
        }
    }

    @JvmStatic
    fun findShortId(fullId: String): String {
        if (fullId.indexOf(NATIVE_ID_PREFIX) == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        return fullId.substring(13)
    }

    @JvmStatic
    fun isNative(fullId: String?): Boolean {
        return fullId?.indexOf(NATIVE_ID_PREFIX) == 0
    }

    /**
     * Ids missing from legacyMap are returned unchanged.
     */
    fun oldIdToNewId(id: String): String {
        var id = id
        val newId = legacyMap.get(id)
        if (newId != null) {
            id = newId
        }
        return id
    }
}
