/*
 * Shows a dialog giving the reason, and its Allow button passes a location permission request to
 * the controller. Cancel, backing out and an answered request each dispatch onFinish.
 */
package host

import android.app.AlertDialog
import androidutil.Permissions
import app.locale.ErrorMessages
import permission.PermissionCallback
import permissionui.PermissionUiController
import rs.core.event.Signal

/**
 * Tells why the location is needed, then asks for the location permission; onFinish goes out when
 * the dialog is closed or the request is answered.
 */
class LocationPermissionDialog(private val controller: PermissionUiController, private val requestCode: Int) {
    val onFinish = Signal()

    private var reason = ""
    private var dialog: AlertDialog? = null

    fun setReason(value: String) {
        reason = value
    }

    /**
     * Call setReason before this, because the message is read while the dialog is built.
     */
    fun show() {
        val activity = controller.activity()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(reason)
        builder.setPositiveButton(ErrorMessages.getString("Allow")) { _, _ -> request() }
        builder.setNegativeButton(ErrorMessages.getString("Cancel")) { _, _ -> onFinish.dispatch() }
        builder.setOnCancelListener { onFinish.dispatch() }
        dialog = builder.create().also { it.show() }
    }

    private fun request() {
        controller.requestPermissions(requestCode, Permissions.location(), object : PermissionCallback {
            override fun onResult(grantResults: IntArray) {
                // The grant results are not passed on, so onFinish carries no outcome.
                onFinish.dispatch()
            }
        })
    }

    /**
     * Dismissing the dialog does not fire its cancel listener, so onFinish is not dispatched here.
     */
    fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
