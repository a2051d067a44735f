package com.android.deskclock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Marks the alarm clock as set up once the main screen is ready; the alarms' own receiver
 * (boot, time change) reads the mark.
 */
class YoAlarmInitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        init(context)
    }

    companion object {
        private const val PREFS = "alarm_clock"

        @JvmStatic
        fun init(context: Context?) {
            context ?: return
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("initialized", true).apply()
        }
    }
}
