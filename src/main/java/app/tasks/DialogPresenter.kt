package app.tasks

import android.app.AlertDialog
import app.locale.ErrorMessages
import permissions.PermissionHelper

/**
 * A message that asks for a permission ([requestCode] 2: the background location). "Allow" asks
 * it and closes with [result] 1 once answered; "Cancel" closes with result 3.
 */
class DialogPresenter(private val permissionHelper: PermissionHelper, private val requestCode: Int) {
    val onClose = rs.core.event.Signal()
    var result = 0
        private set
    private var message = ""

    fun setMessage(message: String) {
        this.message = message
    }

    fun show() {
        val activity = checkNotNull(permissionHelper.activity)
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(ErrorMessages.translate("Allow")) { _, _ ->
                permissionHelper.requestPermissions(requestCode, arrayOf("android.permission.ACCESS_BACKGROUND_LOCATION")) { close(1) }
            }
            .setNegativeButton(ErrorMessages.translate("Cancel")) { _, _ -> close(3) }
            .setCancelable(false)
            .show()
    }

    private fun close(result: Int) {
        this.result = result
        onClose.dispatch()
    }
}
