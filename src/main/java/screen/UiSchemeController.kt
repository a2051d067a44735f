package screen

import app.landscape.LandscapeNest
import landscape.LandscapeChangeEvent
import rs.lib.mp.ui.UiManager

/**
 * Keeps the UI manager's colour scheme for the landscape in the nest: light text over every
 * landscape, with the default scheme set again on each landscape change.
 */
class UiSchemeController(private val uiManager: UiManager, private val nest: LandscapeNest) {
    private val changeListener: (LandscapeChangeEvent) -> Unit = { apply() }

    fun start() {
        nest.onLandscapeChange.add(changeListener)
        apply()
    }

    fun release() {
        nest.onLandscapeChange.remove(changeListener)
    }

    private fun apply() {
        uiManager.scheme = UiManager.DEFAULT_SCHEME
    }
}
