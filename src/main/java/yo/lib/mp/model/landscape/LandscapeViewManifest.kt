/*
 * Describes how one landscape view is shown: photo credits, entrance mode, sky and horizon
 * settings, mask blur, rotation, size, and optional depth, parallax and water data. readJson fills
 * the fields from a JSON object, and writeJson writes most of them back, leaving out several
 * values that are still at their defaults. copy duplicates the scalar settings for another owning
 * LandscapeManifest. Many accessors call assertThread from ThreadObject, and most setters also
 * call assertSeal.
 */
package yo.lib.mp.model.landscape

import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.logging.AppLogger
import math.FloatMath
import range.FloatRange
import rs.core.thread.ThreadObject

class LandscapeViewManifest(
    /**
     * manifest this view belongs to.
     */
    private val manifest: LandscapeManifest,
) : ThreadObject() {

    var photoAuthor: String? = null
    var photoUrl: String? = null
    var photoSource: String? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    var description: String? = null
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }
    /**
     * Holds ENTRANCE_DELAYED or ENTRANCE_INSTANT and changes only through readJson and copy.
     */
    var entranceMode = 0
        private set
    var skyLevelRange: FloatRange? = null
        get() {
            assertThread()
            return field
        }
        private set
    var depthInfo: DepthInfo? = null
        private set
    var parallaxInfo: ParallaxInfo? = null
        private set

    var water: WaterConfig? = null
        private set

    var outlineBlurRequired = false
    var rotation = 0

    /**
     * A missing entrance key maps to ENTRANCE_DELAYED. Any other string throws
     * IllegalArgumentException, which stops readJson partway, after the photo and description
     * fields are set.
     */
    private fun entranceModeFromString(s: String?): Int {
        assertThread()
        return when {
            s == null -> ENTRANCE_DELAYED
            "instant" == s -> ENTRANCE_INSTANT
            "delayed" == s -> ENTRANCE_DELAYED
            else -> throw IllegalArgumentException("unexpected mode=$s")
        }
    }

    /**
     * Delayed, the default, maps to null. The when reads the entranceMode field, and any other
     * value fails the require with IllegalArgumentException.
     */
    private fun entranceModeToString(i: Int): String? {
        assertThread()
        when (entranceMode) {
            ENTRANCE_DELAYED -> return null
            ENTRANCE_INSTANT -> return "instant"
        }
        require(false) { "unexpected mode=$i" }
        return null
    }

    private fun parseRange(json: JsonObject?): FloatRange? {
        assertThread()
        if (json == null) return null
        val min = JsonHelper.getFloat(json, "min")
        val max = JsonHelper.getFloat(json, "max")
        // A NaN bound discards the whole range, so the result is either a full range or null.
        return if (min.isNaN() || max.isNaN()) null else FloatRange(min, max)
    }

    private fun readDepthMapJson(json: JsonObject): DepthInfo? {
        assertThread()
        val depthMapElement = JsonHelper.getElement(json, "depthMap") ?: return null
        return DepthInfo().apply {
            readJson(depthMapElement)
        }
    }

    private fun readParallaxMapJson(json: JsonObject): ParallaxInfo? {
        assertThread()
        val parallaxMapElement = JsonHelper.getElement(json, "parallaxMap") ?: return null
        return ParallaxInfo().apply { readJson(parallaxMapElement) }
    }

    /**
     * No water key gives null. An empty water object returns the owning manifest's default view
     * config itself rather than a new one, so both views share one WaterConfig instance.
     */
    private fun readWaterJson(element: JsonElement): WaterConfig? {
        assertThread()
        val waterJson = JsonHelper.getJsonObject(element, "water") ?: return null
        if (waterJson.isEmpty()) return manifest.defaultView.water
        val config = WaterConfig()
        config.readJson(waterJson)
        return config
    }

    /**
     * Copies only the scalar settings. skyLevelRange, depthInfo, parallaxInfo, water,
     * hudConflictLevel, id, width and height keep their defaults in the copy.
     */
    fun copy(manifestCopy: LandscapeManifest): LandscapeViewManifest {
        assertThread()
        val copy = LandscapeViewManifest(manifestCopy)
        copy.photoAuthor = photoAuthor
        copy.photoUrl = photoUrl
        copy.photoSource = photoSource
        copy.description = description
        copy.entranceMode = entranceMode
        // Stores the derived value, not the raw flag, so the copy keeps this view's effective blur
        // rule even when its owner has a different formatVersion.
        copy.outlineBlurRequired = isOutlineBlurRequired
        copy.rotation = rotation
        copy.wantSky = wantSky
        copy.wasSkyAutoMasked = wasSkyAutoMasked
        copy._horizonLevel = _horizonLevel
        copy.maskBlurRadius = maskBlurRadius
        copy.maskBlurScale = maskBlurScale
        return copy
    }

    var wantSky = DEFAULT_WANT_SKY
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    var wasSkyAutoMasked = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            field = value
        }

    /**
     * The value -1 means unset. readJson and resetHorizonLevel write this field directly, so the
     * setter's check does not run for them.
     */
    private var _horizonLevel = -1

    var horizonLevel: Int
        get() {
            assertThread()
            return _horizonLevel
        }
        set(value) {
            assertSeal()
            assertThread()
            _horizonLevel = value
            // Any negative value other than -1 is logged and stored as 0; for example, -5 becomes
            // 0, while -1 stays unset.
            if (value < 0 && value != -1) {
                AppLogger.error(IllegalArgumentException("Invalid horizon level $value"))
                _horizonLevel = 0
            }
        }

    val isHorizonLevelSet: Boolean
        get() {
            assertThread()
            return horizonLevel >= 0
        }

    /**
     * A set blur radius disables outline blur. With the radius NaN, manifests below format version
     * 2 require it and newer ones use the stored flag.
     */
    val isOutlineBlurRequired: Boolean
        get() = when {
            !maskBlurRadius.isNaN() -> false
            manifest.formatVersion < 2 -> true
            else -> outlineBlurRequired
        }

    /**
     * If NAN blur depends on manifest version
     */
    var maskBlurRadius = DEFAULT_BLUR_RADIUS
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            // NaN passes this check because both comparisons are false for NaN, which lets the NaN
            // default be restored.
            if (value < 0 || value > 1) throw Error("Invalid value $value")
            field = value
        }

    var maskBlurScale: Float = 1F
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (value < 0 || value > 1) throw Error("Invalid value $value")
            field = value
        }


    var hudConflictLevel = -1
        get() {
            assertThread()
            return field
        }
        private set
    var id: String? = null
    var height = -1
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
        }

    var width = -1
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) return
            field = value
        }

    fun readJson(node: JsonObject) {
        assertThread()
        description = JsonHelper.getString(node, "description")
        photoSource = JsonHelper.getString(node, "photoSource")
        photoAuthor = JsonHelper.getString(node, "photoAuthor")
        photoUrl = JsonHelper.getString(node, "photoUrl")
        entranceMode = entranceModeFromString(JsonHelper.getString(node, "entrance"))
        outlineBlurRequired = JsonHelper.getBoolean(node, "outlineBlurRequired", false)
        rotation = JsonHelper.getInt(node, "rotation", 0)
        // Reset first so that a node without the key yields the default instead of the previous
        // value.
        wantSky = DEFAULT_WANT_SKY
        if (JsonHelper.hasKey(node, "wantSky")) {
            wantSky = JsonHelper.getBoolean(node, "wantSky", DEFAULT_WANT_SKY)
        }
        wasSkyAutoMasked = JsonHelper.getBoolean(node, "wasSkyAutoMasked", false)
        // Written straight to the backing field, bypassing the horizonLevel setter's
        // negative-value check.
        _horizonLevel = JsonHelper.getInt(node, "horizonLevel", -1)
        // Clamped into 0..1 before assignment so that out-of-range JSON does not reach the
        // setter's Error; for example, 1.5 is stored as 1.
        maskBlurRadius = FloatMath.coerceAtMost(
            FloatMath.coerceAtLeast(
                JsonHelper.getFloatOrDefault(node, "maskBlurRadius", DEFAULT_BLUR_RADIUS),
                0f
            ), 1f
        )
        maskBlurScale = FloatMath.coerceAtMost(FloatMath.coerceAtLeast(JsonHelper.getFloatOrDefault(node, "maskBlurScale", 1f), 0f), 1f)
        hudConflictLevel = JsonHelper.getInt(node, "hudConflictLevel", -1)
        width = JsonHelper.getInt(node, "width", -1)
        height = JsonHelper.getInt(node, "height", -1)
        skyLevelRange = parseRange(JsonHelper.getJsonObject(node, "skyLevelRange"))
        depthInfo = readDepthMapJson(node)
        parallaxInfo = readParallaxMapJson(node)
        // An empty water object here depends on the owning manifest's defaultView already holding
        // its water config.
        water = readWaterJson(node)
    }

    fun resetHorizonLevel() {
        assertThread()
        _horizonLevel = -1
    }

    fun resetMaskBlur() {
        assertSeal()
        assertThread()
        maskBlurScale = 1f
        maskBlurRadius = DEFAULT_BLUR_RADIUS
    }

    /**
     * Applies at most one wrap: 270 plus 180 gives 450, stored as 90, and 30 minus 90 gives -60,
     * stored as 300.
     */
    fun rotate(i: Int) {
        assertThread()
        rotation += i
        when {
            rotation >= 360 -> rotation -= 360
            rotation < 0 -> rotation += 360
        }
    }

    override fun toString(): String {
        val manifestJson = LinkedHashMap<String, JsonElement>()
        writeJson(manifestJson)
        return JsonHelper.toJsonString(JsonObject(manifestJson))
    }

    fun writeJson(manifestJson: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.setString(manifestJson, "photoAuthor", photoAuthor)
        JsonHelper.setString(manifestJson, "photoUrl", photoUrl)
        JsonHelper.setString(manifestJson, "photoSource", photoSource)
        JsonHelper.setString(manifestJson, "description", description)
        JsonHelper.setString(manifestJson, "entrance", entranceModeToString(entranceMode))
        // Writes the derived isOutlineBlurRequired value rather than the stored
        // outlineBlurRequired flag.
        JsonHelper.setBoolean(manifestJson, "outlineBlurRequired", isOutlineBlurRequired, false)
        JsonHelper.setIntWithDefault(manifestJson, "rotation", rotation, 0)
        JsonHelper.setBoolean(manifestJson, "wantSky", wantSky, DEFAULT_WANT_SKY)
        // The key is written only when the value is true.
        if (wasSkyAutoMasked) {
            JsonHelper.setBoolean(manifestJson, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        }
        val horizonLevel = _horizonLevel
        if (horizonLevel != -1) {
            JsonHelper.setInt(manifestJson, "horizonLevel", horizonLevel)
        }
        // Radius and scale are written together and only when a radius is set. When the radius is
        // NaN, both are left out, and readJson then falls back to its NaN and 1 defaults.
        if (!maskBlurRadius.isNaN()) {
            JsonHelper.setFloat(manifestJson, "maskBlurRadius", maskBlurRadius)
            JsonHelper.setFloat(manifestJson, "maskBlurScale", maskBlurScale)
        }
    }

    companion object {
        /**
         * NaN marks that no explicit radius is set, which isOutlineBlurRequired and writeJson both
         * test.
         */
        const val DEFAULT_BLUR_RADIUS = Float.NaN
        const val DEFAULT_WANT_SKY = true
        const val ENTRANCE_DELAYED = 0
        const val ENTRANCE_INSTANT = 1
    }
}

/**
 * Goes through the property setter, so the negative-value check and logging apply.
 */
fun LandscapeViewManifest.setHorizonLevel(value: Int) {
    horizonLevel = value
}
