/*
 * Builds a round button that opens the radar through view.actions.openRadar(). Its icon switches
 * between a map icon and a radar icon depending on the selected location. Its visibility depends
 * on the view mode, LocationIdResolver and two remote-config flags. Subscriptions to location
 * changes and remote-config changes are added and removed on the model-thread side when the button
 * enters or leaves the stage. Each update computes its value there, then posts the apply step
 * through threadController, which skips the change if the button was disposed in between.
 */
package app.landscape.hud

import assets.UiAssets
import app.core.AppContext
import app.location.CountryCodes
import app.location.LocationId
import rs.lib.mp.ui.UiButton
import analytics.Analytics
import rs.core.event.EventListener
import rs.core.event.ValueEvent
import rs.lib.mp.pixi.Texture
import yo.core.options.Options
import yo.lib.mp.model.YoModel
import host.LandscapeHost
import app.core.LocationIdResolver

class RadarButton(private val view: LandscapeHost) : UiButton() {
    private var radarEnabled = false
    private val mapIcon: Texture
    private val radarIcon:Texture

    /**
     * A remote-config change refreshes both the icon and the visibility. A location change
     * refreshes only the icon.
     */
    private val remoteConfigListener = { updateRadarSupport(); updateRadarEnabled() }
    private val locationListener = object : EventListener<ValueEvent> {
        override fun onEvent(value: ValueEvent) {
            handleLocationChange()
        }
    }

    private var buttonName = "round-button"

    private fun handleLocationChange() {
        updateRadarSupport()
    }

    private fun onRadarClicked() {
        Analytics.logEvent("radar_button_action")
        Options.recordButtonUse("radarButton")
        view.actions.openRadar()
    }

    init {
        mapIcon = UiAssets.instance.uiAtlas.getTexture("ic_map_white_24dp")
        radarIcon = UiAssets.instance.uiAtlas.getTexture("ic_radar_white_24dp")
        isInteractive = true
        isSelectable = true
        skinTemplate = this.view.screen.skinTemplate
        icon = mapIcon

    }

    private fun registerRadarListeners() {
        // The registration is posted, so the button may already be disposed when it runs, and then
        // nothing is subscribed.
        if (isDisposed) return
        YoModel.locationManager.onChange.add(this.locationListener)
        YoModel.remoteConfig.onChange.addListener(this.remoteConfigListener)
        updateRadarSupport()
        updateRadarEnabled()
    }

    private fun unregisterRadarListeners() {
        YoModel.locationManager.onChange.remove(this.locationListener)
        YoModel.remoteConfig.onChange.removeListener(this.remoteConfigListener)
    }

    private fun updateRadarSupport() {
        val locationManager = YoModel.locationManager
        // If resolveId() returns null for the selected location, this throws
        // IllegalStateException("Required value was null.").
        val info = LocationId.findInfo(locationManager.resolveId(locationManager.selectedLocationId) ?: error("Required value was null."))
        var isRadarSupported = false
        if (info != null) {
            // Either condition selects the radar icon. A null info keeps the map icon.
            isRadarSupported = info.hasRadar() || CountryCodes.isRestrictedCountry(info.countryId)
        }
        this.threadController.post {
            applyRadarIcon(isRadarSupported)
        }
    }

    private fun applyRadarIcon(supported: Boolean) {
        if (this.isDisposed) return
        icon = if (supported) radarIcon else mapIcon
    }

    private fun updateRadarEnabled() {
        // Every condition must be true. View mode 3 or 2 hides the button whatever the flags say,
        // and so does either remote-config key reading false.
        radarEnabled = this.view.mode != 3 &&
                this.view.mode != 2 &&
                LocationIdResolver.isRadarAllowed() &&
                YoModel.remoteConfig.getBoolean("rallelix_radar_enabled") &&
                YoModel.remoteConfig.getBoolean("show_radar_button")
        // radarEnabled is written in this step and read later in applyRadarVisibility(), so the
        // posted step shows the value computed last.
        this.threadController.post {
            applyRadarVisibility()
        }
    }

    private fun applyRadarVisibility() {
        if (this.isDisposed) return
        setVisible(radarEnabled)
    }

    override fun getStyleName(): String {
        return buttonName
    }

    override fun setStyleName(value: String) {
        this.buttonName = value
    }

    override fun onPressed() {
        // The analytics event, button-use record and radar opening all run on the model-thread
        // side.
        AppContext.modelThreadController().post {
            onRadarClicked()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        AppContext.modelThreadController().post {
            registerRadarListeners()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        AppContext.modelThreadController().post {
            unregisterRadarListeners()
        }
    }

    companion object
}
