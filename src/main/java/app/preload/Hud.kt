package app.preload

/**
 * A window's heads-up display over the landscape (each window kind creates its own through
 * AppWindow.createHud).
 */
open class Hud(val window: AppWindow) {
    private var screenshotMode = 0
    private var wasVisible = true

    /**
     * 0: the HUD as the user has it; 1 (screenshot) and 2 (square screenshot): the HUD's controls
     * are hidden for the shot. On the GL thread.
     */
    fun setScreenshotMode(mode: Int) {
        if (screenshotMode == mode) return
        val controls = window.glView.landscapeHost.screen.hud
        if (screenshotMode == 0) wasVisible = controls.visible
        screenshotMode = mode
        controls.visible = if (mode == 0) wasVisible else false
    }

    /**
     * Lays the HUD out now, so the next frame drawn shows it as it is set.
     */
    fun validate() {
        window.glView.landscapeHost.screen.validate()
    }
}
