package app.location

import k5.SunMoonState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import l9.OrganizerState
import app.json.JsonHelper
import app.logging.AppLogger
import rs.core.severe
import rs.core.thread.ThreadObject as ThreadBoundObject
import rs.core.thread.ThreadController
import t5.DurationFormatter
import jsonutil.JsonObjects

/**
 * Location data parsed from JSON
 */
class LocationData : ThreadBoundObject {

    companion object {

    }

    /**
     * Reading id, name or path before parseBasics or copyFrom has set them throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _id: String

    val id: String
        get() {
            assertThread()
            return _id
        }

    private lateinit var _name: String

    val name: String
        get() {
            assertThread()
            return _name
        }

    private lateinit var _path: String

    /**
     * Location path
     */
    val path: String
        get() {
            assertThread()
            return _path
        }

    /**
     * DB-city id for region/country
     */
    var city: String? = null
        private set

    /**
     * CityData digest string, if any
     */
    @get:JvmName("cityDigestValue")
    var cityDigest: String? = null
        private set

    fun getCityDigest(): String? = cityDigest

    private lateinit var _earthPosition: SunMoonState

    val earthPosition: SunMoonState
        get() {
            assertThread()
            return _earthPosition
        }

    /**
     * Provider id for "current" requests
     */
    private var currentProviderId: String? = null

    /**
     * Provider id for "forecast" requests
     */
    private var forecastProviderId: String? = null

    /**
     * Elevation, Double.NaN if unknown
     */
    var elevation: Double = Double.NaN
        private set

    /**
     * Time zone offset
     */
    var timeZoneOffset: Float = 0f
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }

    /**
     * {@code NULL} - none<br></br>
     */
    @get:JvmName("digestValue")
    var digest: String? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * The location server's bit flags for this place; 4: all native landscapes are allowed.
     */
    var flags: Int = 0
        private set

    /**
     * The location server knows a weather radar covering this place.
     */
    var hasRadar = false
        private set

    var featureCode: String? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * Season map from "season_map" or the default one
     */
    var seasonMap: OrganizerState? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * Landscapes of this location, {@code NULL} if none were given
     */
    @get:JvmName("landscapesValue")
    var landscapes: Array<Landscape>? = null
        get() {
            assertThread()
            return field
        }
        private set

    /**
     * Short id of the landscape whose geoname id matches this location id
     */
    var landscapeId: String? = null
        get() {
            assertThread()
            return field
        }
        private set

    private var _station: StationInfo? = null

    /**
     * Station, if any
     */
    val station: StationInfo?
        get() {
            assertThread()
            return _station
        }

    /**
     * A null json leaves id, name, path and earthPosition uninitialised.
     */
    constructor(json: JsonObject?, t: ThreadController?) : super(t) {
        if (json != null) parseBasics(json)
    }
    
    /**
     * Init
     * @param json - item JSON
     */
    constructor(json: JsonObject?=null) {
        if (json != null) parseBasics(json)
    }

    /**
     * Set by resetDigest, by a changing setProviderId and by a changing setStation. Only apply
     * clears it.
     */
    var isDirty = false
        get() {
            assertThread()
            return field
        }
        private set

    fun apply() {
        assertThread()
        isDirty = false
    }

    /**
     * Set digest as "" and mark dirty
     */
    fun getDigest(): String? = digest

    fun getLandscapes(): Array<Landscape>? = landscapes

    /** [landscapes] under the name the landscape repositories use. */
    val landscapeItems: Array<Landscape>?
        get() = landscapes

    fun resetDigest() {
        assertThread()
        // An empty digest differs from null, which means no digest.
        digest = ""
        isDirty = true
    }


    fun findProviderId(requestId: String): String? = getProviderId(requestId)

    fun getProviderId(requestId: String): String? {
        assertThread()
        // "nowcasting" has a fixed provider. Any id other than the three listed throws
        // IllegalArgumentException.
        return if (requestId == "nowcasting") {
            "rallelix-nowcasting"
        } else if (requestId == "current") {
            currentProviderId
        } else if (requestId == "forecast") {
            forecastProviderId
        } else {
            AppLogger.addContext("requestId", requestId)
            throw IllegalArgumentException("requestId unexpected")
        }
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        // Goes through getProviderId first, so an unknown requestId throws before anything
        // changes. "nowcasting" throws unless the fixed value is passed.
        val v = getProviderId(requestId)
        // An unchanged value returns early and does not mark the object dirty.
        if (v == providerId) return
        if (requestId == "current") {
            currentProviderId = providerId
        } else if (requestId == "forecast") {
            forecastProviderId = providerId
        } else {
            AppLogger.addContext("requestId", requestId)
            throw IllegalArgumentException("requestId unexpected")
        }
        isDirty = true
    }


    /**
     * Whether city ID is set
     * @return boolean
     */
    fun hasCity(): Boolean {
        assertThread()
        return city != null
    }

    /** The location is a district of a city (hasCity). */
    val isCityLinked: Boolean
        get() = hasCity()

    /** The id of the server's photo landscape for the place (landscapeId). */
    val photoId: String?
        get() = landscapeId

    /** The GeoNames feature code ("AIRP" for an airport). */
    val type: String?
        get() = featureCode

    /** The city's id, for a district. */
    val relatedLocationId: String?
        get() = city

    /** The city's id (requireCity). */
    val cityId: String
        get() = requireCity()

    fun requireCity(): String {
        // Throws IllegalStateException when city is null.
        return checkNotNull(city)
    }

    /**
     * Parse synced data
     * @param json LocationData
     * @return boolean
     */
    /**
     * No object reads nothing and gives false.
     */
    @JvmName("readJsonOrNull")
    fun readJson(json: JsonObject?): Boolean = if (json == null) false else readJson(json)

    fun readJson(json: JsonObject): Boolean {
        assertThread()
        // Provider ids and the station are read even when parseBasics returns false. Provider keys
        // missing from json reset the ids to null.
        val v = parseBasics(json)

        currentProviderId = JsonHelper.getString(json, "currentProviderId")
        forecastProviderId = JsonHelper.getString(json, "forecastProviderId")

        val stationJson = JsonHelper.getObject(json, "station")
        setStation(StationInfo.fromJson(stationJson))
        // A station without an id is reported but still kept.
        if (station != null && station?.id == null) {
            AppLogger.addContext("serverLocationId", id)
            AppLogger.reportException(IllegalStateException("Station parse error, id is null"))
        }
        return v
    }

    /**
     * Parse basic data and digest data
     * @param o - server location data
     */
    fun parseBasics(o: JsonObject): Boolean {
        assertThread()
        // A missing id throws through checkNotNull, and an empty one fails inside
        // withGeonamesPrefix. The stored id always carries a namespace.
        this._id = checkNotNull(LocationIds.normalizeIdOrNull(JsonHelper.getString(o, "id")))
        this._name = JsonHelper.getString(o, "name") ?: throw IllegalStateException("name is null")
        this._path = JsonHelper.getString(o, "path") ?: throw IllegalStateException("path is null")
        this.city = JsonHelper.getString(o,"city")
        this.flags = JsonHelper.getInt(o, "flags", 0)
        this.hasRadar = JsonHelper.getBoolean(o, "radar", false)

        // fix cityId==regionId
        if (LocationIds.normalizeIdOrNull(id) == LocationIds.normalizeIdOrNull(city)) {
            AppLogger.addContext("cityId", city)
            AppLogger.reportException(IllegalStateException("cityId matches regionId"))
            city = null
        }

        cityDigest = JsonHelper.getString(o, "e_city_digest")

        var latitude = JsonHelper.getFloat(o, "latitude")
        var longitude = JsonHelper.getFloat(o, "longitude")

        // Returns false with id, name, path, city and cityDigest already replaced. earthPosition
        // and all later fields keep their previous values.
        if (latitude.isNaN() || longitude.isNaN()) {
            return false
        }

        _earthPosition = SunMoonState(latitude, longitude)

        elevation = JsonHelper.getFloat(o, "elevation").toDouble()

        val tms = DurationFormatter.parseTimeZone(JsonHelper.getString(o, "e_time_zone"))
        // An unparseable time zone (NaN) keeps the previous offset.
        if (!tms.isNaN()) this.timeZoneOffset = tms

        // This must come after earthPosition is set, because the default map depends on its
        // latitude.
        val default = defaultSeasonMap()
        val map = JsonHelper.getString(o, "season_map") ?: default
        seasonMap = OrganizerState(map)

        this.digest = JsonHelper.getString(o, "e_digest")
        this.featureCode = JsonHelper.getString(o, "feature_code")

        val landscapesNode = JsonHelper.getObject(o, "landscapes")
        // Without a "landscapes" node, the previous landscapes and landscapeId are kept.
        if (landscapesNode != null) {
            landscapes = parseLandscapes(landscapesNode)

            // Fix selected landId
            val arr = landscapes
            if (arr != null) for (landscape in arr) {
                // Both ids are normalised, so "123" and "gn:123" match. If no landscape matches,
                // landscapeId keeps its old value.
                if (id == landscape.geonameId) {
                    landscapeId = landscape.shortId
                    break
                }
            }
        }
        return true
    }

    /**
     * Default season map for the hemisphere of the location
     * @return season map
     */
    private fun defaultSeasonMap(): String {
        assertThread()
        // A latitude of exactly 0 counts as northern.
        return if (earthPosition.latitude >= 0.0) {
            "03.10 spring/06.01 summer/10.01 autumn/11.05 winter"
        } else {
            "03.10 autumn/06.01 winter/08.01 spring/11.05 summer"
        }
    }

    /**
     * Set new station (equals - ignored)
     * @param p station info. can be NULL
     */
    fun setStation(p: StationInfo?) {
        assertThread()
        // Compares by equals first.
        if (_station == p) {
            return
        }
        val current = _station
        // A station with the same id counts as unchanged: the old object stays attached and
        // nothing is marked dirty.
        if (p != null && current != null && current.id == p.id) {
            // same
            return
        }

        _station?.let {
            // The old station is detached before the new one is attached, so only one child is
            // registered at a time.
            removeInterThreadChild(it)
        }

        _station = p

        p?.let {
            addInterThreadChild(it)
        }

        isDirty = true
    }

    /**
     * Read "landscapes" := (checked to be not-null)<br></br>
     * <pre>{
     * "l":[
     * {
     * "id": LAND_ID,
     * "v": 1,
     * "name": "Name (optional)",
     * "geoname_id": null,
     * "views": [ "rain", "snow", ... ]
     * }]}
     * </pre>
     * "l" may also be a single object.
     *
     * @param objects - "landscapes" node
     */
    private fun parseLandscapes(objects: JsonObject): Array<Landscape>? {
        assertThread()
        val node = JsonHelper.getElement(objects, "l")
        if (node == null) {
            AppLogger.reportException(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        // A single object is wrapped into a one-item array. A primitive "l" throws
        // ClassCastException at the cast below.
        val array = if (node is JsonArray) {
            // multiple landscapes
            node
        } else {
            // just single
            JsonArray(ArrayList<JsonElement>().apply {
                add(node as JsonObject)
            })
        }

        val list = ArrayList<Landscape>()

        for (i in 0 until array.size) {
            val jo = JsonObjects.asObject(array[i])
            val item = Landscape()

            // id is a "short id"
            val shortId = JsonHelper.getString(jo, "id")
            // Items without a short id are reported and skipped. If every item is skipped, the
            // result is an empty array, not null.
            if (shortId == null) {
                AppLogger.addContext("locationId", id)
                AppLogger.reportException(IllegalStateException("shortId is null"))
                continue
            }
            item.shortId = shortId
            item.name = JsonHelper.getString(jo, "name")
            item.geonameId = LocationIds.normalizeIdOrNull(JsonHelper.getString(jo, "geoname_id"))
            // "v" defaults to 1 when absent.
            item.version = JsonHelper.getInt(jo, "v", 1)
            val views = JsonHelper.getArray(jo, "views")
            if (views != null) {
                item.views = Array(views.size) { i -> JsonObjects.asPrimitive(views[i]).content }
            }
            list.add(item)
        }

        return list.toTypedArray()
    }

    /**
     * Copy data from another location
     * @param ob LocationData
     */
    fun copyFrom(ob: LocationData) {
        // isDirty is not copied. It changes only if setStation sees a different station.
        assertThread()

        this._id = ob.id
        this._name = ob.name
        this._path = ob.path
        this.city = ob.city
        this.cityDigest = ob.cityDigest
        this.hasRadar = ob.hasRadar
        this.timeZoneOffset = ob.timeZoneOffset
        this.digest = ob.digest
        this.featureCode = ob.featureCode

        this.currentProviderId = ob.currentProviderId
        this.forecastProviderId = ob.forecastProviderId

        this.landscapeId = ob.landscapeId
        // The array is new, but the Landscape objects are shared with ob.
        this.landscapes = copyLandscapes(ob.landscapes)

        // The station is copied so that the same StationInfo is not attached as a child of both
        // locations.
        this.setStation(ob.station?.copy())

        this._earthPosition = ob._earthPosition.copy()
        this.elevation = ob.elevation
        this.seasonMap = ob.seasonMap?.copy()
    }

    /**
     * Copy of the array, items are shared
     */
    private fun copyLandscapes(landscapes: Array<Landscape>?): Array<Landscape>? {
        if (landscapes == null) return null
        var copy = landscapes.copyOf()
        var i = 0
        for (landscape in landscapes) {
            copy[i] = landscapes[i]
            i++
        }
        return copy
    }

    /**
     * Write LocationData synced nodes into map.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonHelper.putString(map, "id", id)
        JsonHelper.putString(map, "name", name)
        JsonHelper.putString(map, "path", path)
        JsonHelper.putString(map, "city", city)
        JsonHelper.putString(map, "e_city_digest", cityDigest)
        map.put("radar", JsonPrimitive(hasRadar))

        // latitude, longitude
        val p = earthPosition
        // Coordinates are written as strings. Elevation is omitted when it is NaN.
        JsonHelper.putString(map, "latitude", p.latitude.toString())
        JsonHelper.putString(map, "longitude", p.longitude.toString())
        if (!elevation.isNaN()) {
            JsonHelper.putString(map, "elevation", elevation.toString())
        }

        // time zone offset
        JsonHelper.putString(map, "e_time_zone", DurationFormatter.formatTimeZone(timeZoneOffset))

        // season_map
        if (seasonMap == null) {
            severe("seasonMap is null")
        }
        JsonHelper.putString(map, "season_map", seasonMap.toString())

        JsonHelper.putString(map, "e_digest", digest)
        JsonHelper.putString(map, "feature_code", featureCode)

        JsonHelper.putString(map, "currentProviderId", currentProviderId)
        JsonHelper.putString(map, "forecastProviderId", forecastProviderId)
        station?.let {stationInfo->
            val node = LinkedHashMap<String, JsonElement>()
            // The node is filled after being put into the map. This relies on JsonObject wrapping
            // the given map rather than copying it.
            JsonHelper.putObject(map, "station", JsonObject(node))
            stationInfo.writeJson(node)
        }

        // Write "landscapes"
        writeLandscapes(map)
    }

    private fun writeLandscapes(map: MutableMap<String, JsonElement>) {
        assertThread()
        val items = landscapes ?: return
        val objects = LinkedHashMap<String, JsonElement>()
        // As with the station, the entries are added after the containers are placed in the map.
        map.put("landscapes", JsonObject(objects))
        val list = ArrayList<JsonElement>()
        objects.put("l", JsonArray(list))

        for (item in items) {
            try {
                val node = LinkedHashMap<String, JsonElement>()
                JsonHelper.putString(node, "id", item.shortId)
                JsonHelper.putString(node, "name", item.name)
                JsonHelper.putString(node, "geoname_id", item.geonameId)
                JsonHelper.putInt(node, "v", item.version)
                item.views?.let {
                    val list = ArrayList<JsonElement>()
                    for (s in item.views!!) {
                        list.add(JsonObjects.primitive(s))
                    }
                    JsonHelper.putArray(node, "views", JsonArray(list))
                }
                list.add(JsonObject(node))
            } catch (e: Exception) {
                // A failing item is reported and skipped, and the other items are still written.
                AppLogger.reportException(e)
            }
        }
    }

    class Landscape {
        lateinit var shortId: String

        fun getId(): String = shortId

        /** The landscape's id on the landscape server ([shortId]). */
        @get:JvmName("idValue")
        val id: String
            get() = shortId

        fun getLandscapeId(): String = shortId

        /** The local name. */
        val title: String?
            get() = name

        /**
         * The thumbnail of the landscape's view [viewId] ("night"...), null when it has no such view.
         */
        fun getThumbnail(viewId: String): String? =
            if (hasView(viewId)) yo.lib.mp.model.landscape.LandscapeServer.resolvePhotoThumbnailUrl(shortId, viewId) else null

        fun setNew(value: Boolean) {
            isNew = value
        }

        fun setUpdated(value: Boolean) {
            isUpdated = value
        }

        /**
         * Local name
         */
        @JvmField
        var name: String? = null

        /**
         * "gn:2911298"
         */
        var geonameId: String? = null

        /**
         * Default: 1
         */
        @JvmField
        var version = 1

        /**
         * View ids, NULL if not given
         */
        @JvmField
        var views: Array<String>? = null

        var isActive: Boolean = false
        var isEnabled: Boolean = false

        /**
         * Found in the location's last download and not before it.
         */
        @set:JvmName("isNewValue")
        var isNew = false

        /**
         * Its version rose in the location's last download.
         */
        @set:JvmName("isUpdatedValue")
        var isUpdated = false
        
        /**
         * Scan views for viewId
         * @return Boolean
         */
        fun hasView(viewId: String): Boolean {
            // Returns false when views is null.
            var i = views?.find { it == viewId }
            return i != null
        }

        /**
         * Equality and hashCode use only shortId, so landscapes that differ in any other field are
         * still equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            val b = other as Landscape
            return shortId == b.shortId
        }

        
        override fun hashCode(): Int {
            return shortId.hashCode()
        }
    }

}
