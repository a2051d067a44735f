/*
 * Shows three kinds of dialogs. The consent dialog sends Yes, No and cancel (back key or outside
 * touch) to three separate callbacks. The warning dialog calls its callback only on OK. The
 * full-version dialog offers an unlock button that closes it.
 */
package app.ui.list

import android.app.Activity
import android.app.AlertDialog
import dialogs.DialogBuilder
import app.locale.localize
import java.util.Locale

object DialogHelper {

    fun showConsentDialog(
        activity: Activity,
        message: String?,
        agreeCallback: () -> Unit,
        disagreeCallback: () -> Unit,
        cancelCallback: () -> Unit
    ) {
        AlertDialog.Builder(activity)
            .apply {
                setMessage(message)

                setPositiveButton("Yes".localize()) { _, _ ->
                    agreeCallback()
                }

                setNegativeButton("No".localize()) { _, _ ->
                    disagreeCallback()
                }

                // Cancel is kept apart from "No", so callers can tell a dismissal from a refusal.
                setOnCancelListener {
                    cancelCallback.invoke()
                }
            }
            .create()
            .show()
    }

    fun showWarningDialog(
        activity: Activity,
        message: String?,
        agreeCallback: () -> Unit
    ) {
        AlertDialog.Builder(activity)
            .apply {
                setMessage(message)
                // The title is uppercased with the device's default locale after localizing.
                setTitle("Warning".localize().uppercase(Locale.getDefault()))
                setPositiveButton("OK") { _, _ ->
                    agreeCallback()
                }
                // Cancel only closes the dialog; `agreeCallback` runs only for the positive
                // button.
                setNegativeButton("Cancel".localize()) { dialog, _ ->
                    dialog.cancel()
                }
            }
            .create()
            .show()
    }

    fun showFullVersionDialog(activity: Activity) {
        // The second argument, -1, is passed through unchanged.
        val builder = DialogBuilder(activity, -1)
        val unlockDialog = builder.create(
            "Get Full Version".localize(),
            "All weather stations available in Full Version of YoWindow".localize(),
            "Unlock weather station".localize()
        ).apply {
            // Inside `apply`, `dismiss()` targets the dialog returned by `create`. The unlock
            // click handler is attached through the builder after the dialog exists.
            builder.setOnUnlockClick { dismiss() }
        }

        unlockDialog.show()
    }
}
