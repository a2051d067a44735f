/*
 * Holds one weather station's id, name, type, position, district and distance, bound to a thread
 * controller whose thread the setters and most reads assert. fromJson builds a station with no
 * controller and fills it through parseJson, and writeJson writes the same keys back into a JSON
 * map. The companion's stripPrefixes removes leading network tags from ids and names.
 */
package app.location

import k5.SunMoonState
import app.json.JsonHelper
import app.logging.AppLogger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.thread.ThreadController
import java.util.Locale

class StationInfo private constructor(
    threadController: ThreadController?,
) : rs.core.thread.ThreadObject(threadController) {
    /**
     * The copy shares this station's controller, so it must be made on that thread, since its
     * setters assert it.
     */
    fun copy(): StationInfo {
        val stationInfo = StationInfo(threadController)
        stationInfo.id = this.id
        stationInfo.name = this.name
        stationInfo.type = this.type
        stationInfo.location = this.location?.copy()
        stationInfo.districtName = this.districtName
        stationInfo.distance = this.distance
        return stationInfo
    }

    fun getNormalizedId(): String? {
        return id?.let { normalizeId(it) }
    }

    fun getDisplayId(): String? {
        return getNormalizedId()
    }

    fun getId(): String? = id

    @get:JvmName("idValue")
    var id: String? = null
        set(value) {
            this.assertThread()
            // Drops the first four characters whenever "pws:" occurs in the value, e.g. "pws:AB12"
            // becomes "AB12"; null clears the id.
            field = null
            if (value != null) {
                val ix = value.indexOf("pws:")
                field = value
                if (ix != -1) {
                    field = value.substring(4)
                }
            }
        }

    val isBlankId: Boolean
        get() {
            assertThread()
            // True only for an empty id, since the empty string contains no other string. A null
            // id makes checkNotNull throw IllegalStateException.
            return "".contains(checkNotNull(id))
        }

    var name: String? = null
        set(value) {
            this.assertThread()
            field = value
        }
    /**
     * Defaults to "metar", and parseJson resets it to "metar" when the JSON has no type.
     */
    private var type: String? = "metar"
    var location: SunMoonState? = null
        set(value) {
            this.assertThread()
            field = value
        }

    val isNetworkStation: Boolean
        get() {this.assertThread(); return "pws" == type || "madis" == type}

    fun parseJson(json: JsonObject?): Boolean {
        this.assertThread()
        if (json == null) {
            return false
        }
        // A missing id rejects the whole object: the JSON is logged with an exception and false is
        // returned before any field changes.
        val id = JsonHelper.getString(json, "id")
        if (id == null) {
            AppLogger.setString("json", JsonHelper.serialize(json))
            AppLogger.logException(IllegalArgumentException("id is null"))
            return false
        }
        this.id = id
        val type = JsonHelper.getString(json, "type")
        this.type = if (type == null) "metar" else type
        val name = JsonHelper.getString(json, "name")
        // Names pass through normalizeName, so a leading tag such as "PWS_" is removed.
        this.name = if (name == null) null else normalizeName(name)
        val lat = JsonHelper.getFloat(json, "latitude")
        val lon = JsonHelper.getFloat(json, "longitude")
        // Position is set only when both coordinates are numbers; otherwise any earlier location
        // stays.
        if (!java.lang.Float.isNaN(lat) && !java.lang.Float.isNaN(lon)) {
            this.location =
                SunMoonState(lat, lon)
        }
        this.distance = JsonHelper.getFloat(json, "distance")
        this.districtName = JsonHelper.getString(json, "district")
        return true
    }

    /** The district the station stands in, when the server names one. */
    var districtName: String? = null

    var distance: Float = java.lang.Float.NaN
        set(value) {
            this.assertThread()
            field = value
        }

    override fun toString(): String {
        return "id=" + this.id + ", name=" + this.name
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()

        JsonHelper.putString(map, "id", this.id)
        JsonHelper.putString(map, "name", this.name)
        JsonHelper.putString(map, "type", this.type)
        JsonHelper.putString(map, "district", this.districtName)
        val location = this.location
        if (location != null) {
            // Coordinates are written as strings, and only when a location is set. distance is
            // always passed to putFloat.
            JsonHelper.putString(
                map,
                "latitude",
                location.latitude.toString(),
            )
            JsonHelper.putString(
                map,
                "longitude",
                location.longitude.toString(),
            )
        }
        JsonHelper.putFloat(
            map,
            "distance",
            this.distance,
        )
    }


    companion object StationInfoFactory {
        fun fromJson(json: JsonObject?): StationInfo? {
            // Built with a null controller. null is returned when parseJson rejects the input,
            // which includes null JSON.
            val d1 = StationInfo(null)

            if (!d1.parseJson(json)) {
                return null
            }
            return d1
        }

        fun normalizeId(id: String): String {
            return stripPrefixes(id)
        }

        fun normalizeName(name: String): String {
            return stripPrefixes(name)
        }

        fun stripPrefixes(value: String): String {
            var result = value
            // Case-insensitive and applied in order, each at most once: "pws_mid_X" becomes "X",
            // but "MID_PWS_X" only loses "MID_".
            if (result.uppercase(Locale.ROOT).indexOf("PWS_") == 0) {
                result = result.substring(4)
            }
            if (result.uppercase(Locale.ROOT).indexOf("MID_") == 0) {
                result = result.substring(4)
            }
            return result
        }
    }
}

fun StationInfo.getName(): String? = name

fun StationInfo.getDistrictName(): String? = districtName

/** The station's title: its id as shown. */
fun StationInfo.getTitle(): String? = getDisplayId()

/** A personal or private network's station ("pws", "madis"), which may not be reliable. */
fun StationInfo.isPrivate(): Boolean = isNetworkStation

/** The station has a place to report from. */
val StationInfo.isAvailable: Boolean
    get() = location != null

/** The station has no id to ask for. */
val StationInfo.isDisabled: Boolean
    get() = id.isNullOrEmpty()
