package app.preload

/**
 * A window's ad settings: whether the window may show ads at all.
 */
class WindowAdConfig(val enabled: Boolean)
