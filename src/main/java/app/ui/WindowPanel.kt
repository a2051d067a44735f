package app.ui

import app.preload.AppWindow

/**
 * The window's native panel over the GL view (the activity's views around the surface).
 */
class WindowPanel(val window: AppWindow)
