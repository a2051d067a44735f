package dialog

import android.app.Activity
import android.app.AlertDialog
import app.locale.ErrorMessages

/**
 * Shown when the free and the unlimited edition are both installed: the user should keep one.
 */
object EditionConflictDialog {
    @JvmStatic
    fun create(activity: Activity): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(ErrorMessages.getString("Two editions of YoWindow are installed. Please remove one of them."))
        builder.setPositiveButton(ErrorMessages.getString("OK"), null)
        return builder.create()
    }
}
