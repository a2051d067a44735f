package app.main

import alarm.Alarm
import android.app.AlertDialog
import android.content.Intent
import app.locale.ErrorMessages
import rs.core.log

/**
 * The main screen's side of the alarm clock: a ringing alarm shows over the landscape until it
 * is dismissed (back dismisses it too).
 */
class AlarmController(private val fragment: MainFragment) {
    private var ringing: Alarm? = null
    private var dialog: AlertDialog? = null

    fun onAlarmStarted(alarm: Alarm) {
        log("AlarmController", "onAlarmStarted id=${alarm.id}")
        ringing = alarm
        dialog?.dismiss()
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(ErrorMessages.getString("Alarm"))
        builder.setMessage(alarm.label)
        builder.setPositiveButton(ErrorMessages.getString("Dismiss")) { _, _ -> dismiss() }
        builder.setCancelable(false)
        dialog = builder.create().also { it.show() }
    }

    /**
     * The alarm-trigger intent: the alarm's id is in the "alarm_id" extra.
     */
    fun handleIntent(intent: Intent) {
        val id = intent.getIntExtra("alarm_id", -1)
        if (id == -1) return
        onAlarmStarted(Alarm(id, intent.getStringExtra("alarm_label") ?: ""))
    }

    fun handleBackPressed(): Boolean {
        if (ringing == null) return false
        dismiss()
        return true
    }

    private fun dismiss() {
        ringing = null
        dialog?.dismiss()
        dialog = null
    }

    fun onPause() {
    }

    fun onStop() {
    }

    fun dispose() {
        dismiss()
    }
}
