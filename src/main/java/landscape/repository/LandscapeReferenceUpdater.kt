/*
 * Rewrites stored landscape ids after a migration, using the old-to-new map. Each location whose
 * landscapeId is a key gets the mapped id and is applied. The geolocation provider is then checked
 * the same way. The location manager is notified and an update scheduled only if something
 * changed.
 */
package landscape.repository

import app.location.LocationId
import rs.core.p
import app.core.AppContext
import yo.lib.mp.model.YoModel

object LandscapeReferenceUpdater {
    fun updateReferences(migratedIdMap: Map<String, String>) {
        p("updateLandscapeReferences()")
        AppContext.check()
        var wasUpdated = false
        for (locationId in LocationId.all()) {
            val loc = LocationId.getOrThrow(locationId)
            val landscapeId = loc.landscapeId()
            if (migratedIdMap.containsKey(landscapeId)) {
                val newLandscapeId = migratedIdMap[landscapeId]
                loc.setLandscapeId(newLandscapeId)
                p("updateLandscapeReferences: updating landscapeId=$landscapeId, locationId=$locationId")
                loc.apply()
                wasUpdated = true
            }
        }
        val locationManager = YoModel.locationManager
        val geo = locationManager.getGeoProvider()
        val landscapeId = geo.getLandscape()
            // Example: map {"a"→"b"}, one location on "a", geo on "c". The location is updated and
            // the geo provider left alone, yet notification still runs. With no location and no
            // geo match, the method returns early.
            if (migratedIdMap.containsKey(landscapeId)) {
                geo.setLandscape(migratedIdMap[landscapeId])
                p("updateLandscapeReferences: updating landscapeId=$landscapeId in geolocation")
                geo.dispatchChanges()
            } else if (!wasUpdated) {
                return
            }
        locationManager.notifyChanged()
        locationManager.scheduleUpdate()
    }

}
