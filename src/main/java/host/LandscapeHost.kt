package host

import app.landscape.hud.LandscapeHudView
import app.preload.AppWindow
import app.preload.MainMomentHolder
import rs.lib.mp.pixi.Stage

/**
 * The screen the landscape HUD lives on: the window and its stage, the HUD view ([screen]), the
 * view [mode] and the [actions] the HUD's buttons ask of the app.
 */
class LandscapeHost(
    val window: AppWindow,
    val stage: Stage,
    val modelHolder: MainMomentHolder,
    val actions: HudActions
) {
    lateinit var screen: LandscapeHudView

    /** The view mode; 0 is the app's own window. The radar and action buttons hide in modes 2 and 3. */
    var mode = 0
}
