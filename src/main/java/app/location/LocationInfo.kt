/*
 * Holds one saved location: the server's LocationData plus the user's choices, such as a custom
 * name, provider ids, landscape, season, station and flags, all read from and written to JSON.
 * Most accessors call assertThread, so an instance is used from its owning thread. Setters that
 * change state mark a lazily created LocationQuery from getPendingUpdate. apply() then sends that
 * query as a DataEvent on eventDispatcher and clears it, so callers batch their changes and call
 * apply() once. Country and region ids are cut from the server path and drive the day, weekend and
 * provider rules. Companion functions rebuild an instance from a JSON string.
 */
package app.location

import app.core.DebugFlags
import app.location.LocationIds.normalizeIdOrNull
import app.location.LocationIds.normalizeIdRequired
import k5.SunMoonState
import k5.SunMoonStateComputer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import l9.OrganizerState
import app.json.JsonHelper
import app.logging.AppLogger
import rs.core.p
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.thread.ThreadObject as ThreadAware
import rs.core.thread.ThreadController
import app.time.Settings
import jsonutil.JsonObjects

/**
 * serverInfo and parent are registered as inter-thread children of this ThreadAware while
 * attached, and are removed when replaced.
 */
class LocationInfo
    : ThreadAware {
    // The city this location belongs to when it is a district. It changes only through setParent,
    // which keeps the inter-thread child registration in step.
    private var parent: LocationInfo? = null
    // When non-null, it overrides the server name in name and is written to JSON under "name".
    private var customName: String? = null
    // Null means the default provider; setProviderId turns "default" and the empty string into
    // null, and readJson turns the empty string into null.
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    // Receives the DataEvent built by apply(); onChange and changes return this same object.
    @JvmField
    var eventDispatcher = ObservableValue<Event>()
    // Assigning null throws through checkNotNull, which is why both constructors skip a null
    // argument. The old value is removed as an inter-thread child and the new one is added.
    private var serverInfo: LocationData? = null
        set(value) {
            val oldValue = field
            if (oldValue != null) removeInterThreadChild(oldValue)
            checkNotNull(value)
            field = value
            addInterThreadChild(value)
        }

    /** The weather station the user picked for this location; null for the default. */
    var weatherId: String? = null

    /** The user's own data kept with the location. */
    var extraData: JsonObject? = null

    /** The user pinned the location, so it is kept in the cache. */
    var isPinned = false

    // With a null info the instance has no server data until readJson creates it; until then
    // requireServerInfo, id and every marking setter throw.
    constructor(info: LocationData?) : super() {
        if (info != null) serverInfo = info
    }

    // Same as the first constructor, but passes the thread controller on to ThreadAware.
    constructor(info: LocationData?, threadController: ThreadController?) : super(threadController) {
        if (info != null) serverInfo = info
    }

    // Reported by isGeoLocated and written to JSON as "auto" only when true. Unlike most setters
    // here, this one does not mark a pending update.
    var isAuto: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (isAuto == value) return
            field = value
        }
    // Changed through setLandscapeId, which refuses the literal string "null".
    private var landscapeId: String? = null

    /**
     * A mark the app puts on the location; a download moves a district's mark to its city.
     */
    private var tag: String? = null

    fun getTag(): String? = tag

    fun setTag(value: String?) {
        tag = value
    }

    private var seasonId: String? = null
    // Collects changes until apply(); it is null when nothing has changed since the last apply.
    private var pendingUpdate: LocationQuery? = null

    /**
     * Mutable station info.
     */
    @get:JvmName("stationValue") @set:JvmName("stationValue")
    var station: StationInfo? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            // The comparison is by reference, so an equal but new StationInfo still counts as a
            // change. Only the station flag of the update is set, not all.
            if (field === value) return
            field = value
            getPendingUpdate().setStationInfo(true)
        }
    var isDemo: Boolean = false
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            if (field == value) return
            field = value
        }
    // True for the listed country ids, which include those of isLandscape2017370 and
    // isLandscape690791. It reads countryId, so it throws whenever countryId does.
    val isNoNowcasting: Boolean
        get() {
            assertThread()
            val id = countryId
            return isLandscape2017370 || isLandscape690791 || id == "630336" || id == "617790"
                    || id == "1522867" || id == "1512440" || id == "1527747" || id == "1218197" || id == "1220409"
                    || id == "614540"
                    || id == "174982"
                    || id == "587116"
                    || id == "614540"
        }

    // The JvmName annotations on this and the other properties rename their JVM getters and
    // setters, so they do not clash with the explicit getId(), getName(), getStation() and similar
    // functions declared below.
    @get:JvmName("idValue")
    val id: String
        get() {
            assertThread()
            return requireServerInfo().id
        }

    @get:JvmName("nameValue")
    val name: String
        get() {
            assertThread()
            // A custom name set by setName takes precedence over the server name.
            return if (customName != null) customName!! else requireServerInfo().name
        }

    val countryName: String?
        get() {
            // Looked up by countryId; null when CountryCodes.countryNames has no entry for it.
            return CountryCodes.countryNames[countryId]
        }
    /** The line under the location's name: its district and country, or null when both are unknown. */
    fun getSubtitle(): String? = listOfNotNull(districtName, countryName).joinToString(", ").ifEmpty { null }

    val districtName: String?
        get() {
            assertThread()
            // A location whose server data has a city is a district, and its own name serves as
            // the district name; any other location has none.
            return if (!requireServerInfo().hasCity()) null else name
        }

    val displayName: String
        get() {
            assertThread()
            var result = name
            // For a district whose parent is named "Town", displayName is "Town" while name stays
            // the district's own. Without a city link or a parent, name is used.
            if (requireServerInfo().hasCity()) {
                val parent = getParent()
                if (parent != null) result = parent.name
            }
            return result
        }

    val fullName: String
        get() {
            assertThread()
            val displayName = displayName
            val districtName = districtName
            // Continuing the example, a district "North" under "Town" gives "Town, North". A
            // location without a city link or without a parent gives displayName alone.
            return if (districtName == null || getParent() == null) displayName else "$displayName, $districtName"
        }

    /** The id the info is stored under (already resolved). */
    val resolvedId: String
        get() = id

    /** The name shown as the location's title: its full name. */
    val title: String
        get() = fullName

    // Throws IllegalStateException when no server data was set; nearly every accessor below goes
    // through here.
    fun requireServerInfo(): LocationData {
        return checkNotNull(serverInfo)
    }

    fun getId(): String = id

    fun getStation(): StationInfo? = station

    fun getServerInfo(): LocationData = requireServerInfo()

    /** This is the home location. */
    val isHome: Boolean
        get() = id == app.core.LocationIdResolver.getLocationManager().resolveId("#home")

    /** The provider chosen for [requestId] here, null for the default (getProviderId). */
    fun getStoredProvider(requestId: String): String? = getProviderId(requestId)

    fun setStation(value: StationInfo?) {
        station = value
    }

    // getEarthPosition, both earthPosition forms and meta all return the same server
    // earthPosition.
    fun getEarthPosition(): SunMoonState = requireServerInfo().earthPosition

    @get:JvmName("earthPositionValue")
    val earthPosition: SunMoonState
        get() = requireServerInfo().earthPosition

    fun earthPosition(): SunMoonState = requireServerInfo().earthPosition

    /** The server's season map. */
    val seasonMap: OrganizerState?
        get() = requireServerInfo().seasonMap

    /** The server data. */
    fun getData(): LocationData = requireServerInfo()

    @get:JvmName("dataValue")
    val data: LocationData
        get() = requireServerInfo()

    /** The time zone offset in hours (timeZoneOffset). */
    val timeScale: Float
        get() = timeZoneOffset

    /** The location's weather settings: its provider choices (getProviderId). */
    fun getWeatherSettings(): LocationInfo = this

    /** In the US, where the NWS serves forecasts. */
    fun isNwsRegion(): Boolean = isLandscape6252001

    fun getCountryId(): String = countryId

    /** The time zone offset in hours (timeZoneOffset). */
    @get:JvmName("timeZoneValue")
    val timeZone: Float
        get() = timeZoneOffset

    fun getTimeZone(): Float = timeZoneOffset

    /** The time zone offset in hours (timeZoneOffset). */
    fun getScale(): Float = timeZoneOffset

    @get:JvmName("scaleValue")
    val scale: Float
        get() = getScale()

    /** The local time now at the location. */
    fun getScaleMillis(): Long = Settings.getLocalNow(timeZoneOffset)

    fun getName(): String = name

    /** The server data (requireServerInfo). */
    @get:JvmName("recordValue")
    val record: LocationData
        get() = requireServerInfo()

    fun getRecord(): LocationData = requireServerInfo()

    /** The season set for the place, or null (LocationController's sent resolved name). */
    fun locationId(): String? = seasonId

    /** The time zone offset in hours. */
    fun getValue(): Float = timeZoneOffset

    fun sunMoonState(): SunMoonState = meta

    // Both report only whether server data is present; they do not inspect its fields.
    fun isComplete(): Boolean = hasServerInfo

    fun isUsable(): Boolean = hasServerInfo

    fun copyInfo(): LocationInfo = copy()

    val onChange: ObservableValue<Event>
        get() = eventDispatcher

    /** The change events (eventDispatcher). */
    @get:JvmName("changesDispatcher")
    val changes: ObservableValue<Event>
        get() = eventDispatcher

    /** The pending update. */
    fun getChanges(): LocationQuery = getPendingUpdate()

    // Returns readJson's result, which is false when the "server" section could not be read.
    fun loadFromJson(element: JsonElement): Boolean = readJson(element)

    fun hasCustomName(): Boolean {
        assertThread()
        return customName != null
    }

    // Marks the whole update only when a custom name was actually removed.
    fun clearName() {
        assertThread()
        if (customName == null) return
        customName = null
        getPendingUpdate().all = true
    }

    fun setName(name: String) {
        assertThread()
        if (customName == name) return
        customName = name
        getPendingUpdate().all = true
    }

    // A district returns its server city id; any other location returns its own id.
    fun getCityId(): String {
        assertThread()
        return requireServerInfo().city ?: id
    }

    // Goes up one level only, so a parent that itself has a parent is still the result.
    fun getRootInfo(): LocationInfo {
        assertThread()
        return if (parent != null) parent!! else this
    }

    fun getParent(): LocationInfo? {
        return parent
    }

    // Unlike getParent and getCity, this returns the instance itself when there is no parent.
    fun getParentInfo(): LocationInfo? = getRootInfo()

    fun getCity(): LocationInfo? = getParent()

    fun setCity(value: LocationInfo?) = setParent(value)

    // Runs without assertThread. The class does not override equals, so the comparison is by
    // reference. The old parent stops being an inter-thread child before the new one is added, and
    // any change marks the whole update.
    fun setParent(parent: LocationInfo?) {
        if (this.parent == parent) return
        if (this.parent != null) removeInterThreadChild(this.parent!!)
        if (parent != null) addInterThreadChild(parent)
        this.parent = parent
        getPendingUpdate().all = true
    }

    // Copies into this instance's existing server data, so both this instance and ob need server
    // info. Fields go through their setters, which mark the update where values change. The parent
    // is deep-copied only when ob is a district with a parent and is cleared otherwise; the
    // station is copied.
    fun copyFrom(ob: LocationInfo) {
        assertThread()
        requireServerInfo().copyFrom(ob.requireServerInfo())
        customName = ob.customName
        isAuto = ob.isAuto
        setLandscapeId(ob.getLandscapeId())
        currentProviderId = ob.currentProviderId
        forecastProviderId = ob.forecastProviderId
        setSeasonId(ob.getSeasonId())
        this.isDemo = ob.isDemo
        val copyParent = ob.requireServerInfo().hasCity() && ob.parent != null
        setParent(if (copyParent) ob.parent!!.copy() else null)
        station = if (ob.station != null) ob.station!!.copy() else null
    }

    // Does nothing when no change is pending. pendingUpdate is cleared before dispatch, so changes
    // that listeners make start a new update instead of joining the one being sent.
    fun apply() {
        assertThread()
        val update = pendingUpdate ?: return
        val e = DataEvent(Event.defaultType(), update)
        pendingUpdate = null
        eventDispatcher.dispatch(e)
    }

    /**
     * Found from the device's location.
     */
    fun isGeoLocated(): Boolean = isAuto

    fun hasRadar(): Boolean = requireServerInfo().hasRadar

    /**
     * Russian ad networks may not serve here (the countries of CountryCodes' blocked list).
     */
    fun isRussianNetworkForbidden(): Boolean = CountryCodes.isBlockedCountry(countryId)

    fun isRussianRegion(): Boolean = countryId == RUSSIA_ID

    fun isBelarusRegion(): Boolean = countryId == BELARUS_ID

    /** No country is known for the location. */
    fun isUnknown(): Boolean = path.indexOf("/") == -1

    /** The location is in a CIS country other than Russia. */
    fun isCis(): Boolean = countryId in CIS_IDS

    fun getLandscapeId(): String? {
        assertThread()
        return landscapeId
    }

    fun landscapeId(): String? = landscapeId

    // The literal "null" is logged as an exception and ignored, so the old value stays; writeJson
    // also refuses that value.
    fun setLandscapeId(value: String?) {
        assertThread()
        if (value == "null") {
            AppLogger.logException(IllegalStateException("landscape id is null string"))
            return
        }
        if (landscapeId == value) return
        landscapeId = value
        getPendingUpdate().all = true
    }

    /**
     * Sets provider id for the specified request id.
     *
     * @param requestId "current" or "forecast"
     * @param value     provider id
     */
    fun setProviderId(requestId: String, value: String?) {
        // Only "current" and "forecast" can be stored. An unknown requestId throws from
        // getProviderId before any field changes.
        var value = value
        if (value == "default" || value == "") value = null
        assertThread()
        check(value != "") { "LocationInfo.setProviderId(), providerId is empty string, requestId=$requestId" }
        // No update is marked when the provider stays the same.
        if (getProviderId(requestId) == value) return
        if (requestId == "current") {
            this.currentProviderId = value
        } else if (requestId == "forecast") {
            this.forecastProviderId = value
        } else {
            throw IllegalStateException("Unexpected providerId=" + value)
        }
        getPendingUpdate().all = true
    }

    fun getSeasonId(): String? {
        assertThread()
        return seasonId
    }

    fun setSeasonId(value: String?) {
        assertThread()
        if (seasonId == value) return
        seasonId = value
        getPendingUpdate().all = true
    }

    // Starts from an empty LocationData so that copyFrom has server data to copy into. The copy is
    // built with the constructor that takes no thread controller.
    fun copy(): LocationInfo {
        assertThread()
        val info =  LocationInfo(LocationData())
        info.copyFrom(this)
        return info
    }

    // Throws when the server data has no season map, whereas seasonMap returns null in that case.
    val locator: OrganizerState
        get() {
            assertThread()
            return checkNotNull(requireServerInfo().seasonMap)
        }
    /**
     * @param requestId nowcasting, current, forecast
     */
    fun getProviderId(requestId: String): String? {
        // "nowcasting" always maps to a fixed provider, and setProviderId cannot change it.
        assertThread()
        when (requestId) {
            "nowcasting" -> return "rallelix-nowcasting"
            "current" -> return currentProviderId
            "forecast" -> return forecastProviderId
            else -> throw IllegalStateException("Unexpected requestId=$requestId")
        }
    }

    // The one accessor that tells whether server data exists without throwing.
    val hasServerInfo: Boolean
        get() {
            assertThread()
            return serverInfo != null
        }

    // Returns a date for three country ids and 0 for all others; matchesDayType case 5 checks the
    // value with Settings.isUndefined.
    private val startTimeValue: Long
        get() {
            assertThread()
            val countryId = countryId
            when (countryId) {
                "2017370" -> return Settings.createTime(2000, 6, 12)
                "6252001" -> return Settings.createTime(2000, 7, 4)
                "6251999" -> return Settings.createTime(2000, 7, 1)
            }
            return 0
        }

    val path: String
        get() {
            assertThread()
            return requireServerInfo().path
        }

    // This is the text before the first slash of the path, for example "X" for "X/Y/Z". lazy
    // computes it once, so a later readJson or copyFrom that changes the path leaves it as first
    // read. With no slash it throws, and every check built on countryId throws with it.
    @get:JvmName("countryIdValue")
    val countryId: String by lazy {
        assertThread()
        val i = path.indexOf("/")
        if (i == -1) error("LocationInfo.getCountryId(), country id missing")
        path.substring(0, i)
    }

    val timeZoneOffset: Float
        get() {
            assertThread()
            return requireServerInfo().timeZoneOffset
        }

    // A NaN offset counts as zero, so times stay unshifted.
    val timeZoneOffsetMs: Long
        get() {
            assertThread()
            val offset = requireServerInfo().timeZoneOffset
            return if (offset.isNaN()) 0L else Settings.hoursToMs(offset)
        }

    /**
     * Whether the day of local time [gmt] at this location carries [flag]; flag 1 is a rest day
     * (Saturday or Sunday there).
     */
    fun hasDayFlag(gmt: Long, flag: Int): Boolean {
        // Only flag 1 is known; any other flag gives false. The weekday is read after shifting gmt
        // by timeZoneOffsetMs, while isWeekendDay uses the time as given.
        if (flag != 1) return false
        val day = app.time.Settings.getDayOfWeek(gmt + timeZoneOffsetMs)
        return day == java.util.Calendar.SATURDAY || day == java.util.Calendar.SUNDAY
    }

    // The segment between the first and second slash: "Y" for "X/Y/Z", and null for "X/Y" or "X".
    // It is cached once, as countryId is.
    val regionId: String? by lazy {
        assertThread()
        val i = path.indexOf("/")
        var i2: Int = -1
        if (i != -1) {
            i2 = path.indexOf("/", i + 1)
        }
        if (i == -1 || i2 == -1) null else path.substring(i + 1, i2)
    }

    val priority: Int by lazy {
        assertThread()
        val countryId = normalizeIdRequired(countryId)
        // The membership result is not used, every location gets priority 2
        setOf(*priorityCountryIds).contains(countryId)
        2
    }

    // Chooses the order flag that matchesDayType case 4 passes to SunTimeTable.
    private val isSpecialLandscape: Boolean
        get() {
            assertThread()
            return countryId == "2017370" || countryId == "690791" || countryId == "630336"
                    || countryId == "3194884"
                    || countryId == "6290252"
                    || countryId == "1522867"
        }

    // Picks 0.1, 0.3 or 0.8 for the listed country ids and 0.01 for all others, without calling
    // assertThread.
    val scaleFactor: Float
        get() {
            return if (countryId == "2635167"
                || countryId == "3175395") 0.1f else if (countryId == "6252001"
                || countryId == "3017382") 0.3f else if (countryId == "3562981") 0.8f else 0.01f
        }

    // For countries in weekendShiftedCountryIds the weekend days are values 6 and 7 as
    // Settings.getDayOfWeek returns them; for all other countries they are 7 and 1.
    fun isWeekendDay(time: Long): Boolean {
        assertThread()
        val dayOfWeek = Settings.getDayOfWeek(time)
        if (weekendShiftedCountryIds.contains(countryId)) return dayOfWeek == 6 || dayOfWeek == 7
        return dayOfWeek == 7 || dayOfWeek == 1
    }

    // One computer per instance, created on first use. hasEnoughSignal resets its time on every
    // call, so calls must not overlap.
    val tracker: SunMoonStateComputer by lazy {
        assertThread()
        SunMoonStateComputer()
    }

    fun hasEnoughSignal(time: Long): Boolean {
        assertThread()
        tracker.setTime(time)
        // True when the sun elevation computed for this time at the server's earthPosition is
        // greater than 10.
        return tracker.computeSunPosition(meta).elevation > 10
    }

    // Writes the keys that readJson reads: "server" with the server data, "auto" only when true,
    // "name", "landscape", the two provider ids, "seasonId", "demo" with default false, and
    // "station" only when a station is set. The server and station objects are placed into map
    // before their content is written.
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        val serverMap = LinkedHashMap<String,JsonElement>()
        JsonHelper.putElement(map,"server", JsonObject(serverMap))
        requireServerInfo().writeJson(serverMap)
        if (isAuto) JsonHelper.putString(map,"auto", "true")
        if (this.landscapeId == "null") error("myLandscapeId is null string")
        JsonHelper.putString(map,"name", customName)
        JsonHelper.putString(map,"landscape", landscapeId)
        JsonHelper.putString(map,"currentProviderId", currentProviderId)
        JsonHelper.putString(map,"forecastProviderId", forecastProviderId)
        JsonHelper.putString(map,"seasonId", seasonId)
        JsonHelper.putBoolean(map,"demo", isDemo, false)
        val station = station
        if (station != null) {
            val stationObject = LinkedHashMap<String,JsonElement>()
            JsonHelper.putElement(map,"station", JsonObject(stationObject))
            station.writeJson(stationObject)
        }
    }

    // Same content as writeJson in compact form, without the extra lines that toString adds.
    fun toJsonString():String{
        val map = LinkedHashMap<String,JsonElement>()
        writeJson(map)
        return JsonHelper.toJsonString(JsonObject(map))
    }

    // Formatted JSON followed by landscapeId, whether the server data is a district and the
    // normalized city id; it throws without server data.
    override fun toString(): String {
        assertThread()
        val map = LinkedHashMap<String,JsonElement>()
        writeJson(map)
        var result = JsonHelper.toFormattedString(JsonObject(map)) + "\nlandscapeId=" + landscapeId
        result += "\nisDistrict()=" + requireServerInfo().hasCity()
        result += "\ncityId=" + normalizeIdOrNull(requireServerInfo().city)
        return result
    }

    // Creates empty server data when it is missing, so that requireServerInfo and getPendingUpdate
    // work. If the "server" section fails to read, it returns false before any other field
    // changes. Otherwise every user field is replaced, empty provider ids become null, the station
    // is rebuilt from the "station" node and the whole update is marked.
    fun readJson(element: JsonElement):Boolean{
        assertThread()
        if (serverInfo == null) serverInfo = LocationData(null, null)
        if (!requireServerInfo().readJson(JsonHelper.getObject(element,"server"))) return false
        isAuto = JsonHelper.getBoolean(element, "auto", false)
        this.customName = JsonHelper.getString(element,"name")
        setLandscapeId(JsonHelper.getString(element,"landscape"))
        currentProviderId = JsonHelper.getString(element,"currentProviderId")
        forecastProviderId = JsonHelper.getString(element,"forecastProviderId")
        if (currentProviderId == "") currentProviderId = null
        if (forecastProviderId == "") forecastProviderId = null
         setSeasonId(JsonHelper.getString(element,"seasonId"))
        this.isDemo = JsonHelper.getBoolean(element, "demo", false)
        val stationNode = JsonHelper.getObject(element,"station")
        // An empty station object is only logged, and only in debug mode; it is still passed to
        // StationInfo.fromJson.
        if (DebugFlags.debug && stationNode !=null && stationNode.isEmpty()) p("readJson: empty station node for $id")

        station = StationInfo.fromJson(stationNode)
        getPendingUpdate().all = true
        return true
    }

    val meta: SunMoonState
        get() {
            assertThread()
            return requireServerInfo().earthPosition
        }

    // Checks fixed dates by the month and day values from Settings. For case 1, month 9 day 30
    // matches and month 10 day 2 does not. Unknown types return false.
    fun matchesDayType(time: Long, dayType: Int): Boolean {
        assertThread()
        val day = Settings.getDayOfMonth(time)
        val month = Settings.getMonth(time)
        when (dayType) {
            1 -> return month == 9 && day >= 29 || month == 10 && day == 1
            2 -> return month == 1 && day >= 12 && day <= 14
            3 -> return month == 3 && day == 1
            4 -> {
                // Case 4 matches a five-week window: if SunTimeTable's time for this year falls in
                // week 20, weeks 17 to 21 match.
                val yearWeekOfDay = Settings.getWeekOfYear(time)
                val order = !isSpecialLandscape
                val end = Settings.getYear(time)
                val sunTime = SunTimeTable.sunTime(end, order)
                val yearWeekOfEndOfDay = Settings.getWeekOfYear(sunTime)
                return yearWeekOfDay >= yearWeekOfEndOfDay - 3 && yearWeekOfDay <= yearWeekOfEndOfDay + 1
            }
            5 -> {
                // Case 5 matches the month and day of startTimeValue in any year, and gives false
                // when Settings.isUndefined reports that value as undefined.
                val startTime = startTimeValue
                return if (Settings.isUndefined(startTime)) false else month == Settings.getMonth(startTime) && day == Settings.getDayOfMonth(startTime)
            }
        }
        return false
    }

    // Creates the LocationQuery for the current id on the first change after apply. Because id
    // needs server data, every marking setter throws until server data exists.
    fun getPendingUpdate(): LocationQuery {
        assertThread()
        if (pendingUpdate == null) pendingUpdate = LocationQuery(id)
        return pendingUpdate!!
    }

    // isNoNowcasting plus one more country id; neither this nor the next two checks call
    // assertThread here.
    fun isNoForecastOrSpecial(): Boolean {
        return isNoNowcasting || countryId == "294640"
    }

    val isSpecialRegion: Boolean
        get() {
            return (countryId == "130758"
                    || regionId == "703883"
                    || regionId == "694422" || regionId == "702657"
                    || regionId == "709716" || regionId == "687699"
                    || regionId == "706442")
        }

    // Its four region ids also appear in isSpecialRegion, so isSpecialProvider being true implies
    // isSpecialRegion.
    val isSpecialProvider: Boolean
        get() {
            return (regionId == "702657"
                    || regionId == "709716" || regionId == "687699"
                    || regionId == "706442")
        }

    // Each of these compares countryId with a single id; only the last two call assertThread.
    val isLandscape2017370: Boolean
        get() {
            return countryId == "2017370"
        }
    val isLandscape630336: Boolean
        get() {
            return countryId == "630336"
        }
    val isLandscape690791: Boolean
        get() {
            assertThread()
            return countryId == "690791"
        }
    val isLandscape6252001: Boolean
        get() {
            assertThread()
            return countryId == "6252001"
        }

    companion object {
        private const val RUSSIA_ID = "2017370"
        private const val BELARUS_ID = "630336"

        /** GeoNames ids of Belarus, Kazakhstan, Armenia, Azerbaijan, Kyrgyzstan, Moldova, Tajikistan, Uzbekistan. */
        private val CIS_IDS = setOf(BELARUS_ID, "1522867", "174982", "587116", "1527747", "617790", "1220409", "1512440")

        /**
         * Countries given priority. Empty: every location has the same priority.
         */
        private val priorityCountryIds = arrayOf<String>()

        /**
         * Countries (geonames ids) whose weekend is Friday and Saturday.
         */
        private val weekendShiftedCountryIds = setOf(
            "294640", "102358", "357994", "248816", "285570", "289688", "290291", "286963",
            "99237", "2589581", "69543", "163843", "2215636", "366755", "1210997"
        )

        fun fromJson(s: String): LocationInfo? = fromJsonString(s)

        /**
         * Returns null when parsing throws, after logging the raw string and the exception, or
         * when readJson rejects the "server" section. The instance starts with no server data and
         * no thread controller, and readJson leaves its update marked for apply().
         */
        fun fromJsonString(s: String): LocationInfo? {
            val element: JsonElement
            try {
                element = JsonHelper.parse(s)
            } catch (e: Exception) {
                AppLogger.putExtra("json", s)
                AppLogger.logException(e)
                return null
            }
            val jsonObject = JsonObjects.toJsonObject(element)
            val info = LocationInfo(null, null)
            if (!info.readJson(jsonObject)) return null
            return info
        }
    }
}

/**
 * The location's server data (requireServerInfo).
 */
val LocationInfo.serverInfo: LocationData
    get() = requireServerInfo()

/**
 * The id of the landscape chosen for the location (getLandscapeId).
 */
val LocationInfo.landscapeId: String?
    get() = getLandscapeId()
