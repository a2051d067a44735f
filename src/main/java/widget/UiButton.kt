package widget

/** The UI's button under the name the panels use. */
typealias UiButton = rs.lib.mp.ui.UiButton
