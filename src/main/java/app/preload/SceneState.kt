package app.preload

/**
 * The window's scene state (its location and moment) is the main moment holder.
 */
typealias SceneState = MainMomentHolder
