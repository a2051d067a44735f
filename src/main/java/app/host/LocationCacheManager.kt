/*
 * Keeps the location cache in step with what the app uses. On construction it wires the location
 * manager to a geolocation sync and a location-info downloader, initialize subscribes to cache
 * changes, and start purges cached locations that are no longer referenced. Known locations come
 * from the home, recent, geo, IP and widget locations, the fixed home, cached entries with extra
 * data, a weather id or a pin, and the related locations of all of these. Each cache change is
 * applied to the landscape collection, marking landscapes as new or due for reload.
 */
package app.host

import app.core.AppContext
import app.location.LocationIdStore
import app.location.LocationIds
import app.location.LocationInfo
import app.location.LocationId as LocationInfoCache
import app.location.LocationManager
import app.location.LocationQuery
import app.location.serverInfo
import app.tasks.Host
import app.weather.LocationEventQueue
import app.widget.WidgetInfosHolder
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ValueEvent
import rs.core.p
import rs.core.severe
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import weather.IconMapper
import yo.widget.WidgetInfos

class LocationCacheManager {
    private var initialized = false
    /**
     * JvmName keeps the generated property getter from clashing with the explicit
     * getLocationManager method on the JVM.
     */
    @get:JvmName("locationManagerValue")
    val locationManager: LocationManager = YoModel.locationManager

    fun getLocationManager(): LocationManager = locationManager

    /**
     * getLocations and manager() are aliases that return the same LocationManager as
     * getLocationManager.
     */
    fun getLocations(): LocationManager = locationManager
    /**
     * Taken from WidgetInfosHolder once, at construction, and widgetInfos reads this same object.
     */
    var widgetLocations: WidgetInfos = WidgetInfosHolder.getInfos()
        private set
    val widgetInfos: WidgetInfos
        get() = widgetLocations
    val eventQueue = LocationEventQueue()

    fun manager(): LocationManager = locationManager

    /** The weather icons of the notifications. */
    val iconMapper = IconMapper()

    init {
        // Both hooks are set here, in the constructor, before start or initialize can use the
        // manager.
        locationManager.setLocationStore(GeoLocationSync())
        locationManager.setLocationSource(LocationInfoDownloader())
    }

    /**
     * Gathers the ids of the home, recent, geo and IP locations plus the location of every widget;
     * widgets bound to "#home" are skipped because the home id is already in the set.
     */
    private fun collectWidgetLocationIds(): HashSet<String> {
        val locationIds = HashSet<String>()
        locationIds.add(locationManager.homeLocationId)
        locationIds.addAll(locationManager.recentIds)

        val geoLocationId = locationManager.geoProvider.getLocationId()
        if (geoLocationId != null && !locationIds.contains(geoLocationId)) {
                locationIds.add(geoLocationId)
        }

        val ipLocation = locationManager.ipLocationInfo
        if (ipLocation != null) {
            // An IP location without an id throws here, while collectKnownLocationIds skips such a
            // location.
            val ipLocationId = ipLocation.getLocationId() ?: throw IllegalStateException("Required value was null.")
            // Only the IP id is normalized before it is added; home, recent, geo and widget ids go
            // in as given.
            val lid = LocationIds.normalize(ipLocationId)
            if (!locationIds.contains(lid)) {
                locationIds.add(lid)
            }
        }

        widgetLocations.getItems().forEach { widgetInfo ->
            if (widgetInfo.locationId == "#home") return@forEach
            locationIds.add(widgetInfo.locationId)
        }
        return locationIds
    }

    /**
     * Find out all locations, known, unknown, home, auto etc.
     */
    private fun collectKnownLocationIds(): HashSet<String> {
        val locationManager = locationManager
        val collection: HashSet<String> = collectWidgetLocationIds()
        var homeId:String?
        homeId = locationManager.fixedHomeId
        if (homeId != null) {
            val locationId: String = LocationIds.normalize(homeId)
            collection.add(locationId)
        }
        val ipLocationInfo: LocationIdStore? = locationManager.ipLocationInfo
        if (ipLocationInfo != null) {
            val id:String? = ipLocationInfo.getLocationId()
            if (id != null) {
                val locationId: String = LocationIds.normalize(id)
                collection.add(locationId)
            }
        }

        val map = LocationInfoCache.getAll()
        for ((key, value) in map) {
            val id:String = LocationIds.normalize(key)

            val weatherId:String? = value.weatherId
            // cached locations with extra data, a weather id or the pinned flag count as known
            if (value.extraData != null || weatherId != null || value.isPinned) {
                if (!collection.contains(id)) {
                    collection.add(id)
                }
            }
        }

        val all = HashSet<String>()
        // Second pass: for each collected id, its related location id is added as well, so a
        // location referenced by a kept one is also kept. Only one level is followed.
        for (locationId in collection) {
            val locationInfo:LocationInfo? = LocationInfoCache.get(locationId)

            // An id missing from the cache is logged and skipped, but it stays in the returned
            // set.
            if (locationInfo == null) {
                severe("info is null, locationId=$locationId, fixedHomeId=$homeId")
                continue
            }
            val id:String? = locationInfo.serverInfo.relatedLocationId
            if (id != null) {
                all.add(LocationIds.normalize(id))
            }
        }

        // Merged after the loop, because adding to collection while iterating over it would throw
        // ConcurrentModificationException.
        collection.addAll(all)

        return collection
    }

    /**
     * The host has loaded: cached locations that nothing uses any more are purged.
     */
    fun start() {
        purgeUnusedLocations()
    }

    fun initialize() {
        // A second call throws, so the change listener is registered at most once.
        if (initialized) throw IllegalStateException("Already initialized")
        initialized = true
        LocationInfoCache.onChange.add(locationListener)
    }

    private val locationListener = EventListener { event: Event ->
        AppContext.getThreadController().checkThread()
        val reply = (event as ValueEvent).value
        // The event value must be a LocationInfoCache.Delta, and any other value makes this cast
        // throw.
        val delta = reply as LocationInfoCache.Delta
        p("onLocationInfoCacheChange(), delta...\n$delta")

        delta.items.forEach { item -> apply(item) }
    }

    private fun apply(item: LocationQuery) {
        applyLandscapeInfo(item)
    }

    /**
     * Purge cached locations which are not used anywhere
     */
    fun purgeUnusedLocations() {
        val knowLocationIds:HashSet<String> = collectKnownLocationIds()
        val cachedInfos:Map<String, LocationInfo> = LocationInfoCache.getAll()
        val purgeLocationIds:MutableList<String> = ArrayList()
        // Each cache key is normalized before the known-set check, and the fixed Oxford id is
        // normalized the same way before it is compared.
        for (id in cachedInfos.keys) {
            val locationId:String = LocationIds.normalize(id)
            if (!knowLocationIds.contains(locationId)) {
                // Oxford is never purged
                val oxfordFixId = LocationIds.normalize("2640729")
                if (oxfordFixId == LocationIds.normalize(locationId)) continue
                purgeLocationIds.add(locationId)
            }
        }
        // With nothing to remove it returns without logging.
        if (purgeLocationIds.isEmpty()) return
        p("purgeLocations: unused " + purgeLocationIds.size + " of " + cachedInfos.size)
        val size:Int = purgeLocationIds.size
        for (i in 0 until size) {
            val id = LocationIds.normalizeIdRequired(purgeLocationIds[i])
            // The cast requires the normalized id to be a key of the cache map as it was read
            // before the loop.
            val info = cachedInfos[id] as LocationInfo
            p("location purged, id=$id")
            // Removing the home location is treated as a programming error and throws before the
            // cache is touched.
            if (info.id == locationManager.homeLocationId) throw IllegalStateException("Attempt to delete home")
            LocationInfoCache.remove(info)
            if (info.serverInfo.id == "gn:2640729") {
                throw IllegalStateException("removing Oxford")
            }
        }
    }

    /**
     * For each landscape of the changed location, it resolves the landscape id, creates and
     * registers a LandscapeInfo if none exists, and moves the new or reload-pending flag from the
     * position onto the info. A new landscape at the home location is also marked as not yet
     * notified. isNew wins when both flags are set.
     */
    private fun applyLandscapeInfo(item: LocationQuery) {
        val manager = Host.instance.model.locationManager
        val locationId = item.getId()
        item.getLandscapeItems().forEach { position ->
            val id = LandscapeServer.resolvePhotoLandscapeId(position.getId())
            val info = LandscapeInfoCollection.getOrNull(id) ?: run {
                LandscapeInfo(id).also { LandscapeInfoCollection.put(it) }
            }
            if (position.isNew) {
                p("isNew, id=${position.getId()}")
                position.isNew = false
                info.setNew(true)
                if (manager.homeLocationId == locationId) {
                    info.setNotified(false)
                }
            }
            else if (position.isReloadPending) {
                p("isReloadPending, id=${position.getId()}")
                position.isReloadPending = false
                info.setRedownloadPending(true)
            }

            info.apply()
        }

        // The collection is applied once, after every item has been updated.
        LandscapeInfoCollection.apply()
    }

    companion object {
        var loaded: Boolean = false
    }
}
