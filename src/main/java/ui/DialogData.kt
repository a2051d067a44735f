package ui

/**
 * What a view model asks a dialog to show.
 */
open class DialogData {
    var message: String? = null
}
