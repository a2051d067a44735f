/*
 * Provides a landscape panel for the wallpaper, forced hidden unless DebugFlags.isDebug is set.
 */
package app.landscape.hud

import app.core.DebugFlags
import app.landscape.LandscapeNest
import landscape.ui.LandscapePanel

class WallpaperLandscapePanel(landscapeNest: LandscapeNest) : LandscapePanel(landscapeNest) {
    private var panelName = "WallpaperLandscapePanel"

    init {
        // In debug builds forceHidden keeps its inherited value.
        if (!DebugFlags.isDebug) {
            this.forceHidden = true
        }
    }

    override fun getStyleName(): String {
        return panelName
    }

    companion object
}
