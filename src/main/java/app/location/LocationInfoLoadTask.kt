/*
 * Loads the LocationInfo for a ServerLocationInfoRequest as a composite task, trying
 * LocationInfoCache first, then a LocationInfoDbLoadTask, then a JSON download from the server.
 * doInit chooses the path: a coordinate request always downloads, and an id request downloads only
 * when neither the cache nor the database has the location. A downloaded response's "l" object is
 * kept in locationNode. If that object names a city, the city's info is looked up the same way,
 * then checked against "e_city_digest" to decide whether to fetch the city again. finishDownload
 * merges locationNode into the cached record, attaches the city, moves the tag, marks landscape
 * changes and commits the cache, so it may only run after onPrimaryJsonReceived has stored
 * locationNode.
 */
package app.location

import app.core.AppContext
import app.locale.ErrorMessages
import app.json.JsonDownloadTask
import app.json.JsonHelper
import app.logging.AppLogger
import server.RequestUrlConfig
import text.util.CacheBuster
import app.net.UrlEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.RsError
import rs.core.log
import rs.core.severe
import rs.core.event.EventListener
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.location.LocationId as LocationInfoCache
import app.location.LocationInfoLoadTask2 as LocationInfoDbLoadTask

internal class LocationInfoLoadTask(val request: ServerLocationInfoRequest) : CompositeTask() {

    /**
     * When true, onDbLoadFinish throws if the database has no record, instead of starting a
     * download.
     */
    private var expectOnDisk = false
    private var primaryTask: JsonDownloadTask? = null
    private var cityTask: JsonDownloadTask? = null
    /**
     * Set as soon as the primary callback runs, whether or not the download succeeded; it is read
     * only in finishDownload's error message.
     */
    private var primaryFinished = false
    /**
     * The explicit getLocationInfo() below would clash with the property's default JVM getter
     * name, so the getter is renamed.
     */
    @get:JvmName("locationInfoValue")
    var locationInfo: LocationInfo? = null
        private set

    fun getLocationInfo(): LocationInfo? = locationInfo
    /**
     * The "l" object of the primary response, stored by onPrimaryJsonReceived; finishDownload and
     * onCityLocationLoaded throw while it is null.
     */
    private var locationNode: JsonObject? = null
    private val primaryFinishListener: Task2.FinishCallback
    private val cityFinishListener: EventListener<TaskEvent>

    @JvmField
    var altitude = Double.NaN
    @JvmField
    var accuracy = Float.NaN

    /**
     * Copied onto every JsonDownloadTask this task starts, for both the primary and the city
     * request.
     */
    @JvmField
    var forceReload = false

    init {
        AppContext.getThreadController().checkThread()
        setName("LocationInfoLoadTask")
        label = "Loading location details..."

        // A failed primary download returns without further work here. A success whose payload is
        // null or not a JSON object ends the whole task through errorFinish.
        primaryFinishListener = Task2.FinishCallback { e ->
            val task = e.task as JsonDownloadTask
            primaryFinished = true
            if (!task.isSuccess) {
                return@FinishCallback
            }
            var json: JsonObject? = null
            if (task.element == null) {
                AppLogger.setBoolean("task.isCancelled()", task.isCancelled)
                AppLogger.setString("task.getUri()", task.url)
                AppLogger.recordException(IllegalStateException("task.getJson() is null, though task is success"))
            }
            val element: JsonElement? = task.json
            if (element is JsonObject) {
                json = element.jsonObject
            } else {
                errorFinish(RsError("error", ErrorMessages.translate("Error"), "Not a json object"))
                return@FinishCallback
            }
            this@LocationInfoLoadTask.onPrimaryJsonReceived(task, json)
        }

        // If the city download was cancelled, this task is cancelled too unless it already is. A
        // failure returns without finishing, and a success hands the payload to onCityNodeLoaded.
        cityFinishListener = EventListener { value ->
            val task = value.task as JsonDownloadTask
            log("LocationInfoLoadTask.onCityTaskFinish(), success=" + task.isSuccess + ", json...\n" + task.json)
            if (task.isCancelled) {
                if (!this@LocationInfoLoadTask.isCancelled) {
                    this@LocationInfoLoadTask.cancel()
                }
                return@EventListener
            }
            if (!task.isSuccess) {
                return@EventListener
            }
            var json: JsonObject? = null
            val element: JsonElement? = task.element
            // kotlinx jsonObject throws if the element is not a JSON object; a null element passes
            // null on.
            json = if (element != null) element.jsonObject else null
            onCityNodeLoaded(json)
        }
    }

    /**
     * Compares the freshly read landscapes with those held before readJson. It does nothing when
     * either array is null, which includes a location seen for the first time.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, oldLandscapes: Array<LocationData.Landscape>?) {
        var landscapes: Array<LocationData.Landscape>?
        landscapes = info.getRecord().getLandscapes()
        if (landscapes == null || oldLandscapes == null) {
            return
        }
        val changes = info.getChanges()
        // list.indexOf matches by the Landscape's equality, and since the list keeps the array's
        // order, the index also addresses oldLandscapes.
        val list = listOf(*oldLandscapes)
        for (item in landscapes) {
            val indexOf = list.indexOf(item)
            if (indexOf == -1) {
                item.setNew(true)
                changes.addLandscapeItem(Landscapes.LandscapeItem(item.shortId, item.version, null).apply { isNew = true })
                log("LocationInfoLoadTask.checkLandscapeUpdates(), new landscape found " + item.getId())
            } else {
                val oldItem = oldLandscapes[indexOf]
                item.setUpdated(false)
                // Only a higher version counts as an update. For example, old version 3 and new
                // version 4 marks the item updated and reload-pending, while old 5 and new 4
                // leaves it unmarked.
                if (oldItem.version < item.version) {
                    item.setUpdated(true)
                    changes.addLandscapeItem(Landscapes.LandscapeItem(item.shortId, item.version, null).apply { isReloadPending = true })
                }
            }
        }
    }

    companion object {
        /**
         * Builds the request url for the given request.
         * locationId or coordinates should be valid at this point.
         */
        private fun buildQueryString(request: ServerLocationInfoRequest): String {
            // Example: with apiVersion 2, id "x", background set and clientItem "c", the URL gains
            // "&id=x&background&citem=c&output=json&format=2" plus the common params.
            val b = RequestUrlConfig.createUrlBuilder()
            if (RequestUrlConfig.apiVersion < 2) {
                b.append("&detail=full")
            }
            val locationId: String? = request.locationId
            // An id takes precedence over coordinates. With neither, only a severe log is written
            // and the URL is still built without a location.
            if (locationId != null) {
                val uri: String = UrlEncoder.encode(locationId)
                b.append("&id=")
                b.append(uri)
            } else if (request.hasCoordinates()) {
                b.append("&lat=")
                b.append(LocationManager.CoordinateFormat.formatLatitude(request.lat.toDouble()))
                b.append("&lon=")
                b.append(LocationManager.CoordinateFormat.formatLongitude(request.lon.toDouble()))
            } else {
                severe("poor ServerLocationInfoRequest")
            }
            if (request.background) {
                b.append("&background")
            }
            if (request.noCache) {
                // A fresh token on every call makes each noCache URL differ from the previous one.
                val noCache: String = CacheBuster.createToken()
                b.append("&no_cache=")
                b.append(noCache)
            }
            val clientItem: String? = request.clientItem
            if (clientItem != null) {
                b.append("&citem=" + clientItem)
            }
            b.append("&output=json&format=2").append(RequestUrlConfig.getCommonParams())
            val url: String = b.toString()
            return url
        }
    }

    /**
     * Builds a request for the city id that copies the parent's background, noCache and
     * clientItem. A missing clientItem is only recorded, and the request goes ahead.
     */
    private fun startCityRequest(cityId: String) {
        val r1 = ServerLocationInfoRequest(cityId)
        r1.background = request.background
        r1.noCache = request.noCache
        if (request.clientItem == null) {
            AppLogger.recordException(IllegalStateException("myRequest.clientItem missing"))
        }
        r1.clientItem = request.clientItem
        r1.background = request.background
        val cityURL = buildQueryString(r1)
        val task = JsonDownloadTask(cityURL)
        task.forceReload = forceReload
        task.setUserCanRetryAfterError(getUserCanRetryAfterError())
        // The city task reports through onFinishSignal, while the primary task uses
        // onFinishCallback; both are added as children of this composite.
        task.onFinishSignal.addListener(cityFinishListener)
        this.add(task)
        this.cityTask = task
    }

    private fun startPrimaryRequest() {
        val primaryUrl = buildQueryString(request)
        val task = JsonDownloadTask(primaryUrl)
        task.forceReload = forceReload
        task.setUserCanRetryAfterError(getUserCanRetryAfterError())
        task.onFinishCallback = primaryFinishListener
        this.add(task)
        this.primaryTask = task
    }

    /**
     * A city result from the database, possibly null, follows the same path as a cache hit.
     */
    private fun onCityDbLoadFinish(event: TaskEvent) {
        val task = event.task as LocationInfoDbLoadTask
        onCityLocationLoaded(task.getInfo())
    }

    /**
     * Uses the local city info only when it exists and its digest matches the primary response's
     * "e_city_digest". A missing digest is recorded and the local info is still used; a null info
     * or a different digest starts a city download.
     */
    private fun onCityLocationLoaded(info: LocationInfo?) {
        val node = locationNode ?: throw IllegalStateException("Required value was null.")
        val cityId = JsonHelper.getString(node, "city") ?: throw IllegalStateException("Required value was null.")
        if (info == null) {
            startCityRequest(cityId)
            return
        }
        val digest = JsonHelper.getString(node, "e_city_digest")
        if (digest != null) {
            if (info.getRecord().getDigest() != digest) {
                startCityRequest(cityId)
                return
            }
        } else {
            AppLogger.setString("request", request.toString())
            AppLogger.recordException(IllegalStateException("LocationInfoLoadTask.onPrimaryTaskSuccess(), city digest missing"))
        }
        this@LocationInfoLoadTask.finishDownload(info)
    }

    /**
     * Reads the city response's "l" object. An already cached city is updated in place and flagged
     * changed; otherwise a new record is built and cached before finishing.
     */
    private fun onCityNodeLoaded(node: JsonObject?) {
        val lNode = JsonHelper.getObject(node, "l")
        if (node == null) {
            throw IllegalStateException(("\n"
                    + "     locationNode is null, myCityTask.url=" + cityTask?.url + ", json...\n"
                    + "     " + node + "\n"
                    + "     ").trimIndent())
        }
        var info: LocationInfo?
        val locationId = LocationIds.normalizeId(JsonHelper.getString(lNode, "id"))
        info = LocationInfoCache.get(locationId)
        if (info != null) {
            info.getRecord().readJson(lNode)
            info.getChanges().changed = true
        }
        else {
            val record = LocationData()
            record.readJson(checkNotNull(lNode))
            info = LocationInfo(record)
            LocationInfoCache.put(info)
        }
        this@LocationInfoLoadTask.finishDownload(info)
    }

    /**
     * A record found in the database becomes the result with no download. If that record has a
     * city, the city must already be attached and carry the digest the record expects.
     */
    private fun onDbLoadFinish(event: TaskEvent) {
        val task = event.task as LocationInfoDbLoadTask
        val loadedLocationInfo = task.getInfo()
        locationInfo = loadedLocationInfo
        if (loadedLocationInfo != null) {
            if (loadedLocationInfo.getRecord().hasCity()) {
                val city = loadedLocationInfo.getCity() ?: throw IllegalStateException("Required value was null.")
                if (loadedLocationInfo.getRecord().getCityDigest() != city.getRecord().getDigest()) {
                    throw IllegalStateException("Check failed.")
                }
            }
            return
        }
        if (expectOnDisk) {
            AppLogger.setString("locationId", request.locationId)
            throw IllegalStateException("LocationInfo not found, but expected on disk")
        }
        startPrimaryRequest()
    }

    /**
     * Merges locationNode into LocationInfoCache and attaches info as the city. A null info clears
     * any city previously attached.
     */
    private fun finishDownload(info: LocationInfo?) {
        log("LocationInfoLoadTask.onDownloadFinish(), request=" + request)
        val node = this.locationNode
        if (node == null) {
            throw IllegalStateException("primaryLocationNode is null, request=" + request + ", onPrimaryTaskFinishCalled=" + primaryFinished + ", primaryTask.isSuccess()=" + (if (primaryTask != null) primaryTask?.isSuccess else "null"))
        }
        val locationId = LocationIds.normalizeId(JsonHelper.getString(node, "id"))
        // Without an id the merge is skipped, so locationInfo keeps whatever value it had before.
        if (locationId == null) {
            AppLogger.setString("request", request.toString())
            AppLogger.setString("node", JsonHelper.toJsonString(this.locationNode))
            AppLogger.recordException(IllegalStateException("LocationInfoLoadTask.doFinish(), node.id is null"))
            return
        }
        var oldLandscape: Array<LocationData.Landscape>?
        var oldInfo = LocationInfoCache.get(locationId)
        if (oldInfo != null) {
            val record = oldInfo.getRecord()
            // The old landscapes are captured before readJson replaces them, so
            // checkLandscapeUpdates can still compare versions.
            oldLandscape = record.getLandscapes()
            record.readJson(this.locationNode)
        } else {
            val record = LocationData()
            record.readJson(node)
            oldInfo = LocationInfo(record)
            oldLandscape = null
            if (LocationInfoCache.isLoading()) {
                throw IllegalStateException("LocationInfoCache is loading before an attempt to put() info")
            }
            LocationInfoCache.put(oldInfo)
        }
        oldInfo.setCity(info)
        locationInfo = oldInfo
        if (info != null) {
            // A tag held by the location moves to the city, but only when the city has none of its
            // own.
            val tag = oldInfo.getTag()
            if (tag != null && info.getTag() == null) {
                info.setTag(tag)
                oldInfo.setTag(null)
            }
        }
        // Landscape changes are recorded before apply() and commit(), so they are included in what
        // is committed.
        checkLandscapeUpdates(oldInfo, oldLandscape)
        oldInfo.apply()
        LocationInfoCache.commit()
    }

    /**
     * Requires a non-null payload whose "l" object has an id that normalizes to a non-null value,
     * and throws with the payload otherwise.
     */
    private fun onPrimaryJsonReceived(task: JsonDownloadTask, node: JsonObject?) {
        if (node == null) {
            throw IllegalStateException("json is null")
        }
        val lNode = JsonHelper.getObject(node, "l")
        val id = LocationIds.normalizeId(JsonHelper.getString(lNode, "id"))
        if (id == null) {
            AppLogger.setString("url", task.url)
            throw IllegalStateException(
                ("\n"
                        + "    id is null\n"
                        + "    locationNode...\n"
                        + "    " + JsonHelper.toJsonString(lNode) + ", json...\n"
                        + "    " + node + "\n"
                        + "    ").trimIndent())
        }
        // Stored before branching, because every path below ends in finishDownload or
        // onCityLocationLoaded, and both read it.
        this.locationNode = lNode
        val cityId = JsonHelper.getString(lNode, "city")
        // A location without a city finishes at once with no city attached.
        if (cityId == null) {
            this@LocationInfoLoadTask.finishDownload(null)
            return
        }
        val cityInfo = LocationInfoCache.get(cityId)
        if (cityInfo != null) {
            this.onCityLocationLoaded(cityInfo)
            return
        }
        val t = LocationInfoDbLoadTask(cityId)
        t.onFinishSignal.add(::onCityDbLoadFinish)
        this.add(t)
    }

    override fun doInit() {
        val request = this.request
        val taskName = this.getName()
        log("LocationInfoLoadTask.doInit(), request=" + request + ", task.name=" + taskName)
        // Coordinates bypass the cache and database because those are looked up by id only.
        if (this.request.hasCoordinates()) {
            this.startPrimaryRequest()
            return
        }
        val locationId = this.request.requireLocationId()
        val info = LocationInfoCache.get(locationId)
        locationInfo = info
        // A cache hit finishes with no child tasks. A record with a city must already have it
        // attached.
        if (info != null) {
            if (info.getRecord().hasCity() && info.getCity() == null) {
                throw IllegalStateException("Required value was null.")
            }
            return
        }
        val t = LocationInfoDbLoadTask(locationId)
        t.onFinishSignal.add(::onDbLoadFinish)
        this.add(t)
    }
}
