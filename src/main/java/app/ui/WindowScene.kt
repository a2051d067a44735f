package app.ui

import app.preload.AppWindow

/**
 * The window's scene: the GL view's stage and the landscape host, once the preload has made them.
 */
class WindowScene(val window: AppWindow)
