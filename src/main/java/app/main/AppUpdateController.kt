package app.main

import android.app.AlertDialog
import app.locale.ErrorMessages
import rs.core.RsError
import yo.lib.mp.model.YoModelHelper

/**
 * App updates: the store's in-app update flow where the build has one (it is not available
 * here, so requests end with an error), else a dialog that leads to the store page.
 */
class AppUpdateController(private val fragment: MainFragment) {
    private var callback: ((RsError?) -> Unit)? = null

    /**
     * mode 0 is a flexible update, 1 a mandatory one.
     */
    fun requestUpdate(mode: Int, callback: (RsError?) -> Unit) {
        this.callback = null
        callback(RsError("update", "In-app update is not available"))
    }

    fun onActivityResult(resultCode: Int) {
        val callback = this.callback ?: return
        this.callback = null
        callback(if (resultCode == android.app.Activity.RESULT_OK) null else RsError("update", "Update cancelled"))
    }

    fun onResume() {
    }

    fun dispose() {
        callback = null
    }

    companion object {
        @JvmStatic
        fun showUpdateDialog(fragment: MainFragment) {
            val activity = fragment.requireActivity()
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(ErrorMessages.getString("Please update YoWindow"))
            builder.setPositiveButton(ErrorMessages.getString("Update")) { _, _ ->
                YoModelHelper.openStoreRatePage(activity)
            }
            builder.create().show()
        }
    }
}
