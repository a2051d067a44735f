package app.main

import android.content.Intent
import appwindow.LaunchArgs
import yo.activity.YoActivityInputException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException

/**
 * Launch args read from an activity intent: the extras "locationId", "live" and "time" (a local
 * ISO date-time), as the widgets and notifications put them.
 */
class IntentLaunchArgs : LaunchArgs() {
    /**
     * Reads what it can; a bad time throws after the location and live flag are read.
     */
    fun parse(intent: Intent) {
        locationId = intent.getStringExtra("locationId")
        isLive = intent.getBooleanExtra("live", false)
        val time = intent.getStringExtra("time") ?: return
        try {
            localTime = LocalDateTime.parse(time).toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (e: DateTimeParseException) {
            throw YoActivityInputException("Bad time: $time", e)
        }
    }
}
