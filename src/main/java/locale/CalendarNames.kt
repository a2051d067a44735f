package locale

import app.locale.ErrorMessages
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * Month and weekday names in the app's language.
 */
object CalendarNames {
    private fun symbols(): DateFormatSymbols = DateFormatSymbols.getInstance(Locale.forLanguageTag(ErrorMessages.getLocaleId()))

    /**
     * The 12 month names, January first (index = Calendar.MONTH).
     */
    @JvmStatic
    fun getMonthNames(): Array<String> = symbols().months.copyOf(12).requireNoNulls()

    /**
     * The 7 weekday names, Sunday first (index = Calendar.DAY_OF_WEEK - 1).
     */
    @JvmStatic
    fun getDayNames(): Array<String> = symbols().weekdays.copyOfRange(1, 8)

    @JvmStatic
    fun getWeekdayNames(): Array<String> = getDayNames()
}
