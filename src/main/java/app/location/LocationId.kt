/*
 * Keeps a process-wide cache of LocationInfo objects by id and reports changes through three
 * observables. addInfo and removeInfo change the map and fire infoAddedEvents or
 * infoRemovedEvents. addInfo also attaches deltaListener to each info; the listener queues the
 * LocationQuery from each DataEvent the info sends and invalidates cacheThread. cacheThread's
 * callback runs fireChange, which hands the queued deltas to changeEvents as one InfoDeltaBatch. A
 * city must be cached before any location that names it.
 */
package app.location

import app.core.AppContext
import app.logging.AppLogger
import rs.core.event.DataEvent
import rs.core.event.Event
import rs.core.logInfo
import rs.core.thread.Validator
import text.util.CacheBuster
import app.location.LocationQuery

object LocationId {
    val changeEvents = rs.core.event.ObservableValue<DataEvent>()

    @JvmField
    var infoAddedEvents = rs.core.event.ObservableValue<LocationInfo>()

    @JvmField
    var infoRemovedEvents = rs.core.event.ObservableValue<LocationInfo>()
    /**
     * Insertion-ordered, so toString lists infos in the order they were added.
     */
    private val infos = LinkedHashMap<String, LocationInfo>()
    var isEnabled = false

    /**
     * Set while a load fills the cache; the add and remove events it causes are not changes to save.
     */
    private var loading = false

    @JvmStatic
    fun isLoading(): Boolean = loading

    @JvmStatic
    fun setLoaded(value: Boolean) {
        loading = value
    }

    val onChange: rs.core.event.ObservableValue<DataEvent>
        get() = changeEvents

    val onAdd: rs.core.event.ObservableValue<LocationInfo>
        get() = infoAddedEvents

    val onRemove: rs.core.event.ObservableValue<LocationInfo>
        get() = infoRemovedEvents
    /**
     * Its callback runs validateAndRefresh and so fireChange; deltaListener calls invalidate on it
     * each time it queues a delta.
     */
    val cacheThread =
        Validator(
            {
                this.validateAndRefresh()
            },
            "LocationInfoCache",
            AppContext.getMainController(),
        )
    /**
     * Holds the deltas queued since the last fireChange. fireChange swaps in a new list, so a
     * dispatched batch keeps its own list and later deltas go into the next one.
     */
    private var infoDeltas: MutableList<LocationQuery> = ArrayList<LocationQuery>()

    @JvmStatic
    val infoMap: MutableMap<String, LocationInfo>
        get() {
            drainPending()
            return infos
        }

    @JvmStatic
    val ids: Set<String>
        get() {
            this.drainPending()
            // Each key is mapped back through LocationIds.denormalize into an unordered HashSet.
            val set: MutableSet<String> = HashSet<String>()
            val iterator: MutableIterator<String> =
                this.infoMap.keys.iterator()
            while (iterator.hasNext()) {
                val key = iterator.next()
                set.add(LocationIds.denormalize(key))
            }
            return set
        }

    @JvmStatic
    fun getOrThrow(id: String): LocationInfo {
        val result = findInfo(id)
        // error throws IllegalStateException when nothing is cached under the id.
        return result ?: error("Required value was null.")
    }

    @JvmStatic
    fun findInfo(locationId: String?): LocationInfo? {
        drainPending()
        if (locationId == null) {
            return null
        }
        val key = LocationIds.normalizeIdRequired(locationId)
        return infoMap.get(key)
    }

    /**
     * The nullable lookups below return findInfo's result. require, getLocationInfo, of and
     * getData go through getOrThrow and throw when the id is not cached.
     */
    @JvmStatic
    operator fun get(id: String?): LocationInfo? = findInfo(id)

    @JvmStatic
    fun find(id: String?): LocationInfo? = findInfo(id)

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? = findInfo(id)

    @JvmStatic
    fun getInfo(id: String?): LocationInfo? = findInfo(id)

    @JvmStatic
    fun findCityInfo(id: String?): LocationInfo? = findInfo(id)

    @JvmStatic
    fun require(id: String): LocationInfo = getOrThrow(id)

    /**
     * checkNotNull throws IllegalStateException for a null id before any lookup.
     */
    @JvmStatic
    fun getLocationInfo(id: String?): LocationInfo = getOrThrow(checkNotNull(id))

    fun of(id: String): LocationInfo = getOrThrow(id)

    @JvmStatic
    fun getAll(): MutableMap<String, LocationInfo> = infoMap

    /** The ids of the locations kept. */
    @JvmStatic
    fun all(): Set<String> = ids

    /** The location's info, whose record is its server data. */
    @JvmStatic
    fun getData(id: String): LocationInfo = getOrThrow(id)

    @JvmStatic
    fun put(info: LocationInfo) = addInfo(info)

    @JvmStatic
    fun add(info: LocationInfo) = addInfo(info)

    @JvmStatic
    fun remove(info: LocationInfo) = removeInfo(info)

    @JvmStatic
    fun commit() = fireChange()

    @JvmStatic
    fun clear() = clear2()

    @JvmStatic
    fun fireChange() {
        this.drainPending()
        val infoDeltaBatch = InfoDeltaBatch(this.infoDeltas)
        this.infoDeltas = ArrayList<LocationQuery>()
        // Dispatches even when no deltas are queued, so commit always notifies listeners.
        changeEvents.dispatch(DataEvent("change", infoDeltaBatch))
    }

    fun clear2() {
        // Detaches every cached info by removing all its listeners, deltaListener included, and
        // clearing its parent. No infoRemovedEvents are fired, and queued deltas stay queued.
        val i: MutableIterator<MutableMap.MutableEntry<String, LocationInfo>> =
            infoMap.entries.iterator()
        while (i.hasNext()) {
            val entry: MutableMap.MutableEntry<String, LocationInfo> = i.next()
            entry.value.eventDispatcher.removeAll()
            entry.value.setParent(null)
        }
        infoMap.clear()
    }

    fun addInfo(info: LocationInfo) {
        drainPending()
        val jo = info.serverInfo
        var id = info.id
        // Only a leading "gn:" is dropped, e.g. "gn:123" becomes "123", and the result is the map
        // key. findInfo and removeInfo look up by normalizeIdRequired, so an entry is found again
        // only when that gives the same key.
        if (id.indexOf("gn:") == 0) {
            // drop prefix
            id = id.substring(3)
        }
        // A location that names a city needs that city cached first. Otherwise both ids go to
        // AppLogger and IllegalStateException is thrown before anything is stored.
        if (jo.hasCity()) {
            val cityId = LocationIds.resolve(jo.city)
            val cityInfo = findInfo(cityId)
            if (cityInfo == null) {
                AppLogger.setParam("locationId", info.id)
                AppLogger.setParam("cityId", cityId)
                throw IllegalStateException("cityInfo missing")
            }
        }
        infoMap.put(id, info)
        // From here on, each DataEvent the info dispatches is queued as a delta until the next
        // fireChange.
        info.eventDispatcher.addListener(this.deltaListener)
        infoAddedEvents.dispatch(info)
    }

    private val deltaListener: rs.core.event.EventListener<Event> =
        object : rs.core.event.EventListener<Event> {
            override fun onEvent(ev: Event) {
                drainPending()
                // Events must be DataEvent carrying LocationQuery; anything else throws
                // ClassCastException.
                val event = ev as DataEvent
                val delta: LocationQuery = event.data as LocationQuery
                this@LocationId.infoDeltas.add(delta)
                this@LocationId.cacheThread.invalidate()
            }
        }

    fun removeInfo(info: LocationInfo) {
        drainPending()
        val id = checkNotNull(info.id)
        val key = LocationIds.normalizeIdRequired(id)
        // The listener is detached even when the info is not in the map.
        info.eventDispatcher.removeListener(this.deltaListener)
        val success = this.infoMap.remove(key) != null
        logInfo("LocationInfoCache", "remove " + info.id + " success " + success)
        // A missing entry is only logged; infoRemovedEvents fires only when an entry was actually
        // removed.
        if (!success) return
        infoRemovedEvents.dispatch(info)
    }

    init {
        drainPending()
    }

    private var ready = false
    /**
     * Does nothing until ready is true. After that it asserts that the caller is on the main
     * controller's thread.
     */
    private fun drainPending() {
        if (!ready) {
            return
        }
        AppContext.getMainController().checkThread()
    }

    /**
     * The changes of one batch, as the location cache manager reads them.
     */
    interface Delta {
        val items: List<LocationQuery>
    }

    /**
     * The changes of one batch, as the repository reads them.
     */
    interface PendingData {
        val queries: MutableList<LocationQuery>
    }

    /**
     * Wraps the list handed over by fireChange. items and queries return that same list, so
     * changes made through queries show in items.
     */
    class InfoDeltaBatch(
        val infoDeltas: MutableList<LocationQuery>,
    ) : Delta, PendingData {
        override val items: List<LocationQuery>
            get() = infoDeltas

        override val queries: MutableList<LocationQuery>
            get() = infoDeltas

        override fun toString(): String {
            var result = "LocationInfoCache\n"
            for (infoDelta in infoDeltas) {
                result += "" + infoDelta + "\n"
            }
            return result
        }
    }

    private fun validateAndRefresh() {
        this.fireChange()
    }

    override fun toString(): String {
        drainPending()
        var s = ""
        for (infoEntry in infoMap.entries) {
            val id = infoEntry.key
            val info = infoEntry.value
            s +=
                (
                    "\n" +
                        "    " +
                        LocationIds.denormalize(id) +
                        ", " +
                        info.name +
                        "\n" +
                        "    " +
                        CacheBuster.indentText(info.toString()) +
                        "\n\n\n" +
                        "    "
                ).trimIndent()
        }
        return s
    }
}
