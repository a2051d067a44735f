package app.preload

import android.app.AlertDialog
import app.startup.MainActivity2
import rs.core.MpLogger

/**
 * The window's debug information: system facts and status flags (each window kind says which),
 * shown in a dialog with the recent log.
 */
abstract class DebugInfo(private val window: MainActivity2) {
    protected abstract fun buildSystemInfo(): String

    protected abstract fun buildStatusFlags(): String

    fun show() {
        val text = "flags:" + buildStatusFlags() + "\n" + buildSystemInfo() + "\n" + MpLogger.buildLimitedLog(4000)
        AlertDialog.Builder(window.getActivity())
            .setTitle("Debug info")
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
