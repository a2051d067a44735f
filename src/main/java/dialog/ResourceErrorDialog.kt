package dialog

import android.app.Activity
import android.app.AlertDialog
import app.locale.ErrorMessages

/**
 * Shown when a resource or native library the app needs is missing; OK closes the activity.
 */
object ResourceErrorDialog {
    @JvmStatic
    fun create(activity: Activity, name: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("YoWindow cannot be launched")
        builder.setMessage(ErrorMessages.getString("Resource not found") + ": " + name)
        builder.setPositiveButton("OK") { _, _ -> activity.finish() }
        builder.setCancelable(false)
        return builder.create()
    }
}
