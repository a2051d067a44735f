package app.preload

import dialog.DialogButton

/**
 * A simple native dialog a window shows over itself: a title, a message and buttons; the close
 * callback runs however it is closed.
 */
interface WindowDialog {
    fun setTitle(text: String)

    fun setMessage(text: String)

    fun addButton(button: DialogButton)

    fun setOnClose(callback: () -> Unit)

    fun show()
}
