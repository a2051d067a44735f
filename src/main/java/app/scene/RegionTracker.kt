/*
 * Classifies the current location's region as RUSSIA, CIS or WEST for the home scene. start
 * subscribes to location changes and computes the region at once; dispose unsubscribes.
 * changeEvent fires only when the region actually changes.
 */
package app.scene

import app.core.DebugFlags
import app.location.LocationController
import app.location.RefreshFlags
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObservableValue
import platform.Platform

class RegionTracker(private val landscape: HomeLandscape) {
    enum class Region {
        RUSSIA,
        CIS,
        WEST
    }

    val changeEvent: ObservableValue<Any> = ObservableValue()

    /**
     * Starts as RUSSIA, so a first refresh that also yields RUSSIA fires no event.
     */
    private var currentRegion: Region = Region.RUSSIA

    val region: Region get() = currentRegion

    @JvmName("getRegionFn") fun getRegion(): Region = region

    val home: app.location.LocationController get() = landscape.context.locationController

    fun dispose() {
        home.dispatcher.removeListener(::onLocationChange)
    }

    fun start() {
        home.dispatcher.listenForDelta(::onLocationChange)
        refreshRegion()
    }

    /**
     * Only refreshAll or switched flags trigger a recompute.
     */
    private fun onLocationChange(e: rs.core.event.Event) {
        val de = (e as rs.core.event.DeltaEvent)
        val delta = (de.delta as RefreshFlags)
        if (delta.refreshAll || delta.switched) {
            refreshRegion()
        }
    }

    private fun setRegion(newRegion: Region) {
        if (currentRegion == newRegion) return
        currentRegion = newRegion
        changeEvent.notifyChanged(this)
    }

    private fun refreshRegion() {
        val info = home.requireSentInfo()
        // An unknown location counts as RUSSIA, as does a debug build whose platform region is
        // "russia"; after that, CIS; anything else is WEST.
        val region = if (info.isUnknown() || info.isRussianRegion() || (DebugFlags.isDebug && Platform.regionId == "russia")) Region.RUSSIA else if (info.isCis()) Region.CIS else Region.WEST
        setRegion(region)
    }
}
