/*
 * Holds the location whose weather settings are being edited and writes provider and station
 * choices into it. setLocation, reached through selectCurrentLocation, initDefault or
 * initForLocation, must run first. It stores the raw id, the resolved LocationInfo as currentInfo
 * and the city LocationInfo as forecastInfo. With apply true, the current and forecast provider
 * handlers apply currentInfo and make the LocationManager invalidate and notify; otherwise changes
 * wait for applySettings. Until a location is set, currentInfo is null and the handlers change
 * nothing on it.
 */
package app.weather.settings

import k5.SunMoonStateComputer
import app.geo.GeoLocation as LatLon
import app.location.LocationId
import app.location.LocationInfo
import app.location.LocationManager
import app.location.StationInfo as Station
import rs.core.logInfo
import app.weather.WeatherManager
import yo.lib.mp.model.YoModel

class WeatherSettingsUtil {
    var locationId: String? = null
        private set
    var currentInfo: LocationInfo? = null
        private set
    var forecastInfo: LocationInfo? = null
        private set

    private val distanceCalculator: Lazy<SunMoonStateComputer> = lazy { SunMoonStateComputer() }

    /**
     * The LocationManager is invalidated and notified even when currentInfo is null.
     */
    fun applySettings() {
        this.currentInfo?.apply()
        this.getLocationManager().invalidate()
        this.getLocationManager().notifyChange()
    }

    fun getProviderValue(requestId: String): String? {
        return this.currentInfo?.getProviderId(requestId)
    }

    /**
     * Despite its name, returns a display name. It falls back to the default forecast provider
     * when none is stored, and returns an empty string when no display name is found.
     */
    fun getForecastProviderId(): String {
        val s = this.getProviderValue("forecast")
        val s1 = WeatherManager.getProviderDisplayName("forecast", s ?: WeatherManager.getDefaultProviderId("forecast"))
        return s1 ?: ""
    }

    private fun getLocationManager(): LocationManager {
        return YoModel.locationManager
    }

    private fun getDistanceCalculator(): SunMoonStateComputer {
        return this.distanceCalculator.value
    }

    /**
     * Uses the device geolocation only for "#home" with geolocation enabled, otherwise the
     * location's stored position; with neither, the point is (0, 0).
     */
    fun getLocationPoint(): LatLon {
        val info = this.currentInfo
        var lat: Double = 0.0
        var lon: Double = 0.0
        if (getLocationManager().isGeoLocationEnabled() && (this.locationId == "#home")) {
            val geoLocation = getLocationManager().getGeoLocation()
            lat = geoLocation.getLatitude()
            lon = geoLocation.getLongitude()
        } else if (info != null) {
            lat = info.getEarthPosition().getLatitude().toDouble()
            lon = info.getEarthPosition().getLongitude().toDouble()
        }
        return LatLon(lat, lon)
    }

    fun selectCurrentLocation() {
        this.setLocation(getLocationManager().getSelectedId())
    }

    /**
     * An id that does not resolve leaves the previous currentInfo in place. An id without a city
     * id throws after locationId has already been updated.
     */
    fun setLocation(locationId: String) {
        this.locationId = locationId
        val resolvedId = getLocationManager().resolveId(locationId)
        if (resolvedId != null) {
            this.currentInfo = LocationId.get(resolvedId)
        }
        val cityId = getLocationManager().resolveCityId(locationId)
        if (cityId == null) {
            throw IllegalStateException("Required value was null.")
        }
        this.forecastInfo = LocationId.get(cityId)
    }

    /**
     * Returns true only when the value calculated for the location's position at that time is
     * negative, as in the provider list controller.
     */
    fun isNearby(currentDate: Long, locationInfo: LocationInfo): Boolean {
        val distanceCalculator = getDistanceCalculator()
        distanceCalculator.setTime(currentDate)
        val distance = distanceCalculator.calculate(locationInfo.getEarthPosition())
        return (distance.value < 0.0)
    }

    /**
     * Resetting "current" also drops the station; other request types keep it. The change is
     * applied to the location but the LocationManager is not notified.
     */
    fun resetProvider(request: String) {
        val info = this.currentInfo
        if (info != null) {
            info.setProviderId(request, null)
            if (request == "current") {
                info.setStation(null)
            }
            info.apply()
        }
    }

    /**
     * The "default" entry is stored as a null provider id. With apply false the change stays in
     * currentInfo until applySettings.
     */
    fun onCurrentProviderSelected(inputProviderId: String, resetStation: Boolean, apply: Boolean) {
        var providerId: String? = inputProviderId
        if (providerId == "default" || providerId == "") {
            providerId = null
        }
        logInfo("WeatherSettingsUtil", "onCurrentProviderSelected: $providerId, apply=$apply")
        currentInfo?.let {
            it.setProviderId("current", providerId)
            if(resetStation) {
                it.setStation(null)
            }
            if(apply) {
                it.apply()
            }
        }
        if(apply) {
            getLocationManager().invalidate()
            getLocationManager().notifyChange()
        }
    }

    /**
     * A null id is stored as null, the same as the default entry.
     */
    fun onForecastProviderSelected(inputProviderId: String?, apply: Boolean) {
        logInfo("WeatherSettingsUtil", "onForecastProviderSelected: $inputProviderId, apply=$apply")
        var providerId: String? = inputProviderId
        if (providerId == "default" || providerId == "") {
            providerId = null
        }

        currentInfo?.let {
            it.setProviderId("forecast", providerId)
            if(apply) {
                it.apply()
            }
        }
        if(apply) {
            getLocationManager().invalidate()
            getLocationManager().notifyChange()
        }
    }

    /**
     * Stores the provider and station together; unlike the provider handlers, it never invalidates
     * or notifies the LocationManager, even when apply is true.
     */
    fun onStationSelected(providerId: String?, st: Station?, apply: Boolean) {
        logInfo("WeatherSettingsUtil", "onStationSelected: providerId=$providerId, st=$st, apply=$apply")
        currentInfo?.let {
            it.setProviderId("current", providerId)
            it.setStation(st)
            if(apply) {
                it.apply()
            }
        }
    }

    /** The current location's stored provider for [requestId] (getProviderValue). */
    fun getProviderId(requestId: String): String? = getProviderValue(requestId)

    /** The location the settings are for, resolved (currentInfo). */
    fun getResolvedLocation(): LocationInfo? = currentInfo

    /** The location's city (forecastInfo). */
    fun getLocation(): LocationInfo? = forecastInfo

    /**
     * Starts from the location currently selected in the LocationManager.
     */
    fun initDefault() = selectCurrentLocation()

    fun initForLocation(locationId: String) = setLocation(locationId)

    /** The sun is below the horizon at [time] (isNearby). */
    fun isNight(time: Long, locationInfo: LocationInfo): Boolean = isNearby(time, locationInfo)

    fun setStation(providerId: String?, st: Station?, apply: Boolean) = onStationSelected(providerId, st, apply)

    fun applyProvider(providerId: String, resetStation: Boolean, apply: Boolean) = onCurrentProviderSelected(providerId, resetStation, apply)

    fun setForecastProvider(providerId: String, apply: Boolean) = onForecastProviderSelected(providerId, apply)

    companion object

}

/** The forecast provider's name, as the settings show it (getForecastProviderId). */
val WeatherSettingsUtil.forecastProviderId: String
    get() = getForecastProviderId()

