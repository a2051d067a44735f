package landscape.ui

import app.control.Control
import app.landscape.hud.LandscapeHudView
import app.landscape.hud.LocationButton
import app.preload.MainMomentHolder
import host.LandscapeHost
import rs.core.event.ObservableValue
import rs.core.event.ValueEvent
import rs.lib.mp.pixi.Stage
import widget.HudReadConflict

/**
 * The header's location line: the [LocationButton] with the location's name, and the time beside
 * it where [setShowTime] asks for it. A tap on the button is reported by [onAction].
 */
class HeaderLocationView(private val screen: LandscapeHudView) : Control() {
    val onAction = ObservableValue<ValueEvent>()
    var isTimeShown = false
        private set
    var isFullWidth = false
        private set
    val locationButton: LocationButton

    init {
        name = "headerLocation"
        locationButton = LocationButton(this)
        locationButton.setColorKey("color")
        locationButton.setAlphaKey("alpha")
        locationButton.deferredUpdates.add { onAction.dispatch(ValueEvent(locationButton)) }
        addChild(locationButton)
    }

    fun getHudStage(): Stage = screen.requireStage()

    /** The header's layout: the view itself. */
    fun getHeader(): HeaderLocationView = this

    /** The view mode of the screen ([LandscapeHost.mode]). */
    fun getMode(): Int = screen.view.mode

    fun getScreen(): LandscapeHudView = screen

    /** The model the header shows: the location and its moment. */
    fun getContext(): MainMomentHolder = screen.view.modelHolder

    /** The zone of the landscape where the header needs a darker background. */
    fun setHost(value: HudReadConflict) {
        locationButton.setHudReadConflict(value)
    }

    fun setShowTime(value: Boolean) {
        if (isTimeShown == value) return
        isTimeShown = value
        invalidate()
    }

    fun setFullWidth(value: Boolean) {
        if (isFullWidth == value) return
        isFullWidth = value
        invalidate()
    }

    override fun doLayout() {
        locationButton.validate()
        val w = if (isFullWidth) screen.width else locationButton.width
        locationButton.x = (w - locationButton.width) / 2
        setMeasuredSize(w, locationButton.height)
    }
}
