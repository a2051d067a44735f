package layout

/** A layout under the name the landscape preview uses. */
typealias LayoutSettings = Layout
