/*
 * Holds the per-view state of a landscape: an id, an optional view manifest and an optional
 * WaterInfo built from it. Assigning manifest, calling readJson or calling setContent each creates
 * the WaterInfo on demand, with this object as its owner, and reuses it afterwards. copy and
 * setContent form the deep-copy path, while writeJson and toString serialize id and water back to
 * JSON.
 */
package yo.lib.mp.model.landscape

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.ThreadObject
import text.util.CacheBuster

class LandscapeViewInfo(
    val landscapeInfo: LandscapeInfo,
)
    : ThreadObject() {

    var id: String? = null

    /**
     * The setter records that a manifest is present. Only when that manifest carries a water
     * config does it also take the manifest's id and push the config into the lazily created
     * WaterInfo; a manifest without water leaves id and water unchanged.
     */
    var manifest: LandscapeViewManifest
        get() {
            return _manifest
        }
        set(value) {
            assertThread()
            assertSeal()
            _manifest = value
            hasManifest = true
            val manifest = value.water
            if (manifest != null) {
                id = value.id
                var water = water
                if (water == null) {
                    water = WaterInfo(this).also { this.water = it }
                }
                water.setConfig(manifest)
            }
        }

    @JvmField
    var hasManifest = false

    private lateinit var _manifest: LandscapeViewManifest

    var water: WaterInfo? = null

    /**
     * Builds a new view owned by the given landscape copy and fills it through setContent. The
     * check throws IllegalStateException when the landscape copy and the new view disagree on
     * whether a manifest is present.
     */
    fun copy(landscapeInfoCopy: LandscapeInfo): LandscapeViewInfo {
        assertThread()
        val copy = LandscapeViewInfo(landscapeInfoCopy)
        copy.setContent(this)
        check(landscapeInfoCopy.hasManifest == copy.hasManifest) { "Manifest missing" }
        return copy
    }

    fun invalidate() {
        landscapeInfo.invalidateAll()
    }

    fun isNight(): Boolean {
        return ID_NIGHT == id
    }

    fun readJson(node: JsonObject) {
        id = JsonHelper.getString(node, "id")
        val waterJson = JsonHelper.getJsonObject(node, "water")
        if (waterJson != null) {
            var water = water
            if (water == null) {
                water = WaterInfo(this)
                this.water = water
            }
            water.readJson(waterJson)
        }
    }

    fun setContent(ob: LandscapeViewInfo) {
        assertThread()
        id = ob.id
        // When the source has no manifest, this object keeps whatever manifest it already held.
        if (ob.hasManifest) {
            manifest = ob.manifest
        }
        val otherWater = ob.water
        if (otherWater != null) {
            val water = water
            // An existing WaterInfo is updated in place, and only a missing one is replaced by a
            // copy owned by this view.
            if (water == null) {
                this.water = otherWater.copy(this)
            } else {
                water.setContent(otherWater)
            }
        } else {
            // A source without water clears ours, so both sides end up matching.
            water = null
        }
    }

    override fun toString(): String {
        val manifestJson = LinkedHashMap<String, JsonElement>()
        writeJson(manifestJson)
        var text = JsonHelper.toJsonString(JsonObject(manifestJson))
        text += CacheBuster.format("\n" + "manifest..." + "\n" + manifest)
        return text
    }

    fun writeJson(manifestJson: MutableMap<String, JsonElement>) {
        JsonHelper.setString(manifestJson, "id", id)
        water?.let { water ->
            water.writeJson(JsonHelper.getOrCreateMap(manifestJson, "water"))
        }
    }

    companion object {
        @JvmField
        var ID_NIGHT = "night"
    }
}
