/*
 * A station row in the weather settings list, holding its provider, station info, position and
 * distance.
 */
package app.weather.settings

import app.location.StationInfo
import app.locale.ErrorMessages
import app.location.isAvailable
import app.location.isDisabled
import units.UnitFormatter

class StationItem(id: String, name: String, providerId: String, station: StationInfo?) : ListItemBase(ItemType.TYPE_STATION, id, name, null) {
    var selected = false
    var note: String? = null
    var marked = false
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    val weatherProviderId: String = providerId
    var station: StationInfo? = station
    var distance: Float = Float.NaN
    var label: String = ""
    /**
     * Computed once on first use; true only for the "aeris" provider with a station that is
     * available and not disabled.
     */
    private val validity = lazy { isAerisOk() }

    private fun isAerisOk(): Boolean {
        return ("aeris" == weatherProviderId) && station?.isAvailable == true && station?.isDisabled == false
    }

    fun getValidity():Boolean = validity.value

    constructor(id: String, name: String, providerId: String) : this(id, name, providerId, null)

    /** A premium station, for unlimited users only (getValidity). */
    fun isPremium(): Boolean = getValidity()

    fun getStationInfo(): StationInfo? = station

    fun getStationProviderId(): String = weatherProviderId

    /** The weather provider the station reports through. */
    val providerId2: String
        get() = weatherProviderId

    /** Shows the station's id under its name. */
    fun setStationId(value: String) {
        stationName = value
    }

    /**
     * A NaN distance, the initial value, yields an empty label. Otherwise the value is multiplied
     * by 1000 before formatting, so 2.5 is passed as 2500.
     */
    fun getDistanceLabel(): String {
        if (distance.isNaN()) {
            return ""
        }
        return ErrorMessages.get("Distance") + " - " + UnitFormatter.format("distance", 1000 * distance, true)
    }

    override fun toString(): String {
        return super.toString() + ": " + providerId + "/" + weatherProviderId
    }
}

/** A premium station (getValidity). */
val StationItem.validity: Boolean
    get() = getValidity()
