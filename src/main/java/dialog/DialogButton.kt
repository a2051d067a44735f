package dialog

/**
 * A button of a window's native dialog, by its text.
 */
class DialogButton(val text: String)
