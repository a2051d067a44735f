package host

import app.alerts.AlertResponse

/**
 * What the HUD's buttons ask of the app: the window that creates the HUD implements it.
 */
interface HudActions {
    fun openRadar()

    fun sendAlert(locationId: String, info: AlertResponse)

    /** The main action of the HUD (the action button). */
    fun performAction()

    fun openMoreMenu(type: Int)

    /** A tap on the header's location name. */
    fun openLocationSearch()

    /** Tells the user how to bring the hidden HUD back. */
    fun showHudHint()

    /** True when a double touch on the landscape is the app's and must not reach the landscape. */
    fun shouldConsumeDoubleTouch(): Boolean
}
