package dialogs

import android.app.Activity
import android.app.AlertDialog

/**
 * Builds the app's offer dialogs: a title, a message and an unlock button whose click goes to the
 * listener set by [setOnUnlockClick] (read when the button is clicked). A theme of -1 is the
 * activity's own.
 */
class DialogBuilder(private val activity: Activity, private val themeId: Int) {
    private var unlockClick: (() -> Unit)? = null

    fun setOnUnlockClick(listener: () -> Unit) {
        unlockClick = listener
    }

    fun create(title: String, message: String, unlockText: String): AlertDialog {
        val builder = if (themeId == -1) AlertDialog.Builder(activity) else AlertDialog.Builder(activity, themeId)
        return builder
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(unlockText) { _, _ -> unlockClick?.invoke() }
            .create()
    }
}
