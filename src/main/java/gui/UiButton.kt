package gui

/** The UI's button ([rs.lib.mp.ui.UiButton]) under the name the transparent item imports it by (Java sees no typealias). */
open class UiButton : rs.lib.mp.ui.UiButton()
