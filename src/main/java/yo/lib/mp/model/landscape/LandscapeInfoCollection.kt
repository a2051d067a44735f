package yo.lib.mp.model.landscape

import rs.core.event.Signal

/**
 * The landscapes the app knows, by id. Native landscapes are there from the start; others are put
 * as they are met. apply() announces the changes collected since the last one on [onChange].
 */
object LandscapeInfoCollection {
    private val map = LinkedHashMap<String, LandscapeInfo>()
    private var changed = false
    val onChange = Signal()

    init {
        for (id in NativeLandscapeIds.IDS) {
            map[id] = LandscapeInfo(id).apply { manifest.name = NativeLandscapeIds.findShortId(id) }
        }
        // The village's and the ocean's own manifests (the actions the village's HUD button offers, the ocean's egg hunt)
        // come with their files; both village ids show the village's.
        val manifest = { folder: String ->
            app.core.AppContext.getContext().assets.open("landscape/$folder/manifest.json").use {
                NativeLandscapeDescription(it.reader().readText()).createInfo()
            }.manifest
        }
        val village = manifest("village")
        map.getValue(NativeLandscapeIds.ID_LANDSCAPE_CLASSIC).manifest = village
        map.getValue(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE).manifest = village
        map.getValue(NativeLandscapeIds.ID_LANDSCAPE_OCEAN).manifest = manifest("ocean")
    }

    @JvmStatic
    fun getOrNull(id: String?): LandscapeInfo? {
        if (id == null) return null
        return map[id] ?: map[LandscapeInfo.normalizeId(id)]
    }

    @JvmStatic
    fun get(id: String): LandscapeInfo = getOrNull(id) ?: throw IllegalStateException("LandscapeInfo not found, id=$id")

    @JvmStatic
    fun put(info: LandscapeInfo) {
        map[info.id] = info
        changed = true
    }

    fun invalidate(id: String) {
        changed = true
    }

    @JvmStatic
    fun apply() {
        if (!changed) return
        changed = false
        onChange.dispatch()
    }
}
