package ui

/**
 * A settings row with a switch ([selected]), which works only when the weather source supports it.
 */
class ToggleItem(isVisible: Boolean) : ParameterItem(isVisible) {
    var isSupported = true
    var isEnabled = true

    val isUnsupported: Boolean
        get() = !isSupported
}
