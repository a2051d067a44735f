package yo.lib.mp.model.ui

import app.locale.ErrorMessages
import app.location.StationInfo

/**
 * A weather station as a settings row sums it up: "Weather station: <district> <name>".
 */
object StationsInfoSummaryUtil {
    fun buildStationSummary(station: StationInfo): String {
        val name = station.name ?: station.getDisplayId() ?: ""
        val district = station.districtName
        val text = if (district != null && district != name) "$district $name" else name
        return ErrorMessages.get("Weather station") + ": " + text
    }
}
