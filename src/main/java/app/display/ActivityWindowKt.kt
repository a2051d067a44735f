/*
 * Extension functions on Activity that control how its window behaves over the lock screen, plus
 * one that opens a URI in another app. Each lock-screen helper checks the running SDK level and
 * uses the newer Activity or KeyguardManager call when it is available, otherwise the matching
 * window flag, so callers need no version checks. Each set helper has a clear counterpart that
 * undoes it on the same path.
 */
package app.display

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.widget.Toast
import app.locale.ErrorMessages
import app.logging.AppLogger

/**
 * On API 26 and above the system is asked to dismiss the keyguard with no callback, so the outcome
 * is not observed. Below that the window flag is added and stays until clearDismissKeyguardFlag
 * removes it.
 */
fun Activity.dismissKeyguard() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        km.requestDismissKeyguard(this, null)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

/**
 * Only clears the window flag, which dismissKeyguard sets only below API 26.
 */
fun Activity.clearDismissKeyguardFlag() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}

fun Activity.clearShowWhenLocked() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

/**
 * Inside these extensions the call with a Boolean argument resolves to Activity's own member, not
 * to the no-argument extension, so there is no recursion.
 */
fun Activity.setShowWhenLocked() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.clearTurnScreenOn() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(false)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.setTurnScreenOn() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(true)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. If no app can handle the URI, a short
 * toast with the localized error text is shown and the exception is logged instead of propagating.
 */
fun Activity.openUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        val activity = this
        Toast.makeText(activity, ErrorMessages.get("Error"), Toast.LENGTH_SHORT).show()
        AppLogger.logError(e)
    }
}
