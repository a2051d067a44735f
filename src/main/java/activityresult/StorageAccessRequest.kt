/*
 * Starts the system folder picker and keeps read and write access to the folder the user picks.
 * request records the reason and listens once on the controller's onResult. It then starts the
 * picker under the one-shot request code, so handleResult routes the answer back here. onFinish
 * then reports OK or CANCELLED.
 */
package activityresult

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.core.event.ObservableValue

/**
 * Asks the user for a storage folder (the system folder picker) and keeps read/write access to
 * the chosen one; onFinish gets the status.
 */
class StorageAccessRequest(private val fragment: Fragment, private val controller: ActivityResultController) {
    enum class Status {
        OK,
        CANCELLED
    }

    val onFinish = ObservableValue<Status>()

    /**
     * Kept so onFinish listeners can tell which request has just finished.
     */
    var reason: StorageRequestReason? = null
        private set

    fun request(reason: StorageRequestReason) {
        this.reason = reason
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // Subscribed before the picker starts, so the one-shot result dispatched on onResult finds
        // this handler.
        controller.onResult.once { result -> onResult(result) }
        controller.start(fragment, intent)
    }

    private fun onResult(result: ActivityResultController.Result) {
        val uri = result.data?.data
        // A declined picker or a missing uri counts as cancelled, and no permission is taken.
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            onFinish.dispatch(Status.CANCELLED)
            return
        }
        fragment.requireContext().contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        onFinish.dispatch(Status.OK)
    }
}
