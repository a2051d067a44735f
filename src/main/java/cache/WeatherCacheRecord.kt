package cache

import app.json.JsonHelper
import app.time.Settings
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonPrimitive
import rs.core.RsError
import time.TimeUtil

/**
 * The cached answer of the weather server to one request type for one location and provider:
 * the "weather" object, when it was downloaded and how long it stays valid (expireAgeSec). Its
 * JSON on disk holds the same keys as the server's answer plus downloadTime and stationId.
 */
abstract class WeatherCacheRecord(val locationId: String, val requestId: String, @get:JvmName("providerIdValue") val providerId: String?) {
    var weather: JsonObject? = null
        private set
    var stationId: String? = null
    var expireAgeSec = 0L
        private set
    var downloadGmt = 0L
    /** The error of the last download, until one succeeds. */
    var error: RsError? = null

    /** The weather holds what this request type is for. */
    abstract val isWeatherLoaded: Boolean

    /** ISO-8601 text of the download time; null before any download. */
    fun getDownloadTime(): String? = Settings.formatTimestamp(downloadGmt)

    @get:JvmName("downloadTimeValue")
    val downloadTime: String?
        get() = getDownloadTime()

    fun getProviderId(): String? = providerId

    fun providerId(): String? = providerId

    /** The record is fresh (isUpdated). */
    val updated: Boolean
        get() = isUpdated()

    /** The location id. */
    val location: String
        get() = locationId

    fun locationId(): String = locationId

    fun downloadGmt(): Long = downloadGmt

    /** The record's lifetime in seconds (expireAgeSec). */
    fun ageSec(): Long = expireAgeSec

    fun setJsonData(json: JsonObject) = applyJson(json)

    /** Downloaded and past its lifetime, or never downloaded. */
    fun isExpired(): Boolean = downloadGmt == 0L || TimeUtil.getGmtNow() >= downloadGmt + expireAgeSec * 1000

    /** Within its lifetime, and the last download succeeded. */
    fun isUpdated(): Boolean = error == null && !isExpired()

    /** Reads what the json holds: a server answer or a record saved on disk. */
    fun applyJson(json: JsonObject) {
        JsonHelper.getObject(json, "weather")?.let { weather = it }
        json["expireAgeSec"]?.jsonPrimitive?.longOrNull?.let { expireAgeSec = it }
        JsonHelper.getString(json, "downloadTime")?.let { downloadGmt = Settings.parseTimestamp(it) }
        JsonHelper.getString(json, "stationId")?.let { stationId = it }
    }

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "downloadTime", getDownloadTime())
        map["expireAgeSec"] = JsonPrimitive(expireAgeSec)
        JsonHelper.putString(map, "stationId", stationId)
        weather?.let { map["weather"] = it }
        return JsonObject(map)
    }

    protected abstract fun newRecord(): WeatherCacheRecord

    /**
     * A copy that may be changed without changing this record.
     */
    fun clone(): WeatherCacheRecord {
        val copy = newRecord()
        copy.applyJson(writeJson())
        copy.error = error
        return copy
    }

    override fun toString(): String =
        javaClass.simpleName + ", locationId=$locationId, requestId=$requestId, providerId=$providerId, downloadTime=${getDownloadTime()}, error=$error"
}

fun WeatherCacheRecord.getLocationId(): String = locationId

/** The record holds a weather (isWeatherLoaded). */
val WeatherCacheRecord.isLoaded: Boolean
    get() = isWeatherLoaded

/** The record's weather has not expired (isUpdated). */
fun WeatherCacheRecord.isUpToDate(): Boolean = isUpdated()
