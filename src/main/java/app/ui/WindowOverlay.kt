package app.ui

import app.preload.AppWindow

/**
 * The window's overlay over both the GL view and its panel (splash and progress views).
 */
class WindowOverlay(val window: AppWindow)
