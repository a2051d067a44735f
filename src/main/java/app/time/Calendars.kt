package app.time

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

object Calendars {
    /**
     * A calendar in UTC; callers that need a zone set it themselves.
     */
    @JvmStatic
    fun create(): Calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))

    @JvmStatic
    fun createCalendar(): Calendar = create()
}
