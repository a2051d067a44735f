package landscape.ui

import host.LandscapeHost
import layout.VerticalLayout
import rs.lib.mp.ui.LayoutContainer

/**
 * The column of HUD controls at the side of the landscape screen.
 */
class SidePanel(val host: LandscapeHost) : LayoutContainer(VerticalLayout()) {
    init {
        name = "sidePanel"
        setSizeTracking(true)
    }

    /** Lays the panel out again for a changed size mode. */
    fun updateLayout() {
        (layout as VerticalLayout).setGap(4 * host.stage.uiManager.dpiScale)
        invalidate()
    }
}
