package dialog

import android.app.AlertDialog
import app.locale.ErrorMessages
import app.main.MainFragment

/**
 * Asks for a rating of one to five stars: a rating of at least minStars goes on to the store's
 * rating page, a lower one only thanks the user.
 */
class FiveStarDialogController(private val fragment: MainFragment) {
    private var minStars = 5
    private var dialog: AlertDialog? = null

    fun setMinStars(value: Int) {
        minStars = value
    }

    fun show() {
        val items = Array(5) { "★".repeat(it + 1) }
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(ErrorMessages.getString("Rate YoWindow"))
        builder.setItems(items) { _, which -> onRated(which + 1) }
        dialog = builder.create().also { it.show() }
    }

    private fun onRated(stars: Int) {
        dialog = null
        if (stars >= minStars) {
            fragment.openRateApp()
        }
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
