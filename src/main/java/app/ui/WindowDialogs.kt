package app.ui

import android.app.Dialog

/**
 * The window's native dialogs (each window kind creates its own through AppWindow.createDialogs):
 * [current] is the dialog open now, null when none.
 */
open class WindowDialogs {
    var current: Dialog? = null
        protected set
}
