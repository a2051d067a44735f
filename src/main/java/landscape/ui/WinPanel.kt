/*
 * Narrows ScreenPanel visibility: after the base update, the panel stays visible only while
 * windowMode is 0 and the win model state is not 2.
 */
package landscape.ui

import app.landscape.hud.LandscapeHudView
import winmodel.WinModel

class WinPanel(private val winScreen: LandscapeHudView) : ScreenPanel(winScreen) {
    private val winModel: WinModel
        get() = winScreen.winModel


    override fun updateLayoutState() {
        super.updateLayoutState()
        isVisible = isVisible && winScreen.windowMode == 0 && winModel.state != 2
    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(value: Boolean) {
            // updateSignal fires only on a real change.
            if (isVisible == value) return
            super.isVisible = value
            updateSignal.dispatch()
        }

    companion object
}
