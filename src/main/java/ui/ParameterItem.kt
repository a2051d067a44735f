package ui

/**
 * A settings row: its title and whether it is selected; [isVisible] false hides it.
 */
open class ParameterItem(val isVisible: Boolean) {
    var id = -1
    var title: CharSequence? = null
    var selected = false
}
