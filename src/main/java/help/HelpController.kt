package help

import android.app.AlertDialog
import app.locale.ErrorMessages
import app.main.MainFragment
import rs.core.event.ObservableValue

/**
 * Opens the help popup over the main screen; onClose goes out when it is closed.
 */
class HelpController(private val fragment: MainFragment) {
    private val onClose = ObservableValue<Unit>()
    private var dialog: AlertDialog? = null

    fun onClose(): ObservableValue<Unit> = onClose

    fun open() {
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(ErrorMessages.getString("Help"))
        builder.setMessage(ErrorMessages.getString("Swipe the landscape to change the time. Tap the location name to pick another location."))
        builder.setPositiveButton(ErrorMessages.getString("OK"), null)
        builder.setOnDismissListener {
            dialog = null
            onClose.dispatch(Unit)
        }
        dialog = builder.create().also { it.show() }
    }

    fun dispose() {
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
        onClose.removeAll()
    }
}
