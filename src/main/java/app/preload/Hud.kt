package app.preload

/**
 * A window's heads-up display over the landscape (each window kind creates its own through
 * AppWindow.createHud).
 */
open class Hud(val window: AppWindow)
