package app.host

import ui.DialogData

/**
 * A dialog a view model asks for: its message and the actions of its first, second and third
 * button.
 */
class DialogRequest : DialogData() {
    var action1: (() -> Unit)? = null
    var action2: (() -> Unit)? = null
    var action3: (() -> Unit)? = null
}
