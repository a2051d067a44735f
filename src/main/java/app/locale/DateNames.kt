/*
 * Builds and caches localized day and month names by passing English name keys through
 * ErrorMessages.getString, and formats a date as a two-letter weekday plus day of month. Every
 * public getter calls ensureLoaded, which rebuilds all five lists together while namesLoaded is
 * true. invalidate sets namesLoaded back to true, so the next access reloads from the current
 * translations.
 */
package app.locale

import app.time.Calendars
import java.util.Calendar

object DateNames {
  /**
   * Keys start with Sunday so that Calendar's DAY_OF_WEEK - 1 indexes them directly;
   * ErrorMessages.getString returns a key unchanged when it has no translation.
   */
  private val DAY_NAME_KEYS = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
  private val MONTH_NAME_KEYS = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
  private val TWO_LETTER_DAY_NAME_KEYS = arrayOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")
  /**
   * Twelve fixed patterns, each with a {0} placeholder; getMonthFormats returns the array itself,
   * so the active locale never changes them and a write by one caller is seen by all.
   */
  private val MONTH_DAY_FORMATS = arrayOf(
    "{0} \u044f\u043d\u0432\u0430\u0440\u044f",
    "{0} \u0444\u0435\u0432\u0440\u0430\u043b\u044f",
    "{0} \u043c\u0430\u0440\u0442\u0430",
    "{0} \u0430\u043f\u0440\u0435\u043b\u044f",
    "{0} \u043c\u0430\u044f",
    "{0} \u0438\u044e\u043d\u044f",
    "{0} \u0438\u044e\u043b\u044f",
    "{0} \u0430\u0432\u0433\u0443\u0441\u0442\u0430",
    "{0} \u0441\u0435\u043d\u0442\u044f\u0431\u0440\u044f",
    "{0} \u043e\u043a\u0442\u044f\u0431\u0440\u044f",
    "{0} \u043d\u043e\u044f\u0431\u0440\u044f",
    "{0} \u0434\u0435\u043a\u0430\u0431\u0440\u044f"
  )

  private lateinit var longDayNames: MutableList<String>

  private lateinit var longMonthNames: MutableList<String>
  private lateinit var shortDayNames: MutableList<String>
  private lateinit var shortMonthNames: MutableList<String>
  private lateinit var twoLetterDayNames: MutableList<String>

  /**
   * True means the lists must be built on the next access; it starts true, so the first getter
   * loads them.
   */
  private var namesLoaded = true

  @JvmStatic
  fun formatDate(time: Long, locale: String?): String {
    val calendar = Calendars.createCalendar()
    calendar.setTimeInMillis(time)
    var dateOfMonth = "" + calendar.get(Calendar.DAY_OF_MONTH)
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives indexes 0 to 6; a
    // Wednesday gives 4 - 1 = 3, the "We" entry.
    var dayName = getTwoLetterDayNames()[calendar.get(Calendar.DAY_OF_WEEK) - 1]
    // Japanese puts the day number first, as in "15 We"; every other locale gives "We 15".
    if (locale == "ja") {
      return "$dateOfMonth $dayName"
    }
    return dayName + " " + dateOfMonth
  }

  @JvmStatic
  fun getLongDayNames(): List<String> {
    ensureLoaded()
    return longDayNames
  }

  @JvmStatic
  fun getLongMonthNames(): List<String> {
    ensureLoaded()
    return longMonthNames
  }

  fun getMonthFormats(): Array<String> {
    return MONTH_DAY_FORMATS
  }

  @JvmStatic
  fun getShortDayNames(): List<String> {
    ensureLoaded()
    return shortDayNames
  }

  @JvmStatic
  fun getShortMonthNames(): List<String> {
    ensureLoaded()
    return shortMonthNames
  }

  @JvmStatic
  fun getTwoLetterDayNames(): List<String> {
    ensureLoaded()
    return twoLetterDayNames
  }

  @JvmStatic
  fun invalidate() {
    namesLoaded = true
  }

  private fun loadLongDayNames() {
    longDayNames = ArrayList()
    var i = 0
    while (i < DAY_NAME_KEYS.size) {
      val name = ErrorMessages.getString(DAY_NAME_KEYS[i])
      longDayNames.add(name)
      i++
    }
  }

  private fun loadLongMonthNames() {
    longMonthNames = ArrayList()
    for (i in MONTH_NAME_KEYS.indices) {
      val name = ErrorMessages.getString(MONTH_NAME_KEYS[i])
      longMonthNames.add(name)
    }
  }

  private fun loadShortDayNames() {
    shortDayNames = ArrayList()
    for (s in longDayNames) {
      // Names of 3 or fewer characters are kept whole; "Monday" gives "Mon".
      shortDayNames.add(s.take(3))
    }
  }

  private fun loadShortMonthNames() {
    shortMonthNames = ArrayList()
    // This re-enters ensureLoaded, which returns at once because namesLoaded is already false and
    // longMonthNames is already filled.
    val longMonthNames = getLongMonthNames()
    for (item in longMonthNames) {
      var s2: String = item
      if (s2.length > 3) {
        s2 = s2.substring(0, 3)
      }
      shortMonthNames.add(s2)
    }
    if (shortMonthNames.size == 0) {
      throw RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=" + longMonthNames.size + ", locale=" + ErrorMessages.activeLocaleId)
    }
  }

  private fun loadTwoLetterDayNames() {
    var i = 0
    twoLetterDayNames = ArrayList()
    while (i < TWO_LETTER_DAY_NAME_KEYS.size) {
      val name = ErrorMessages.getString(TWO_LETTER_DAY_NAME_KEYS[i])
      twoLetterDayNames.add(name)
      ++i
    }

    // Missing two-letter names fall back to the short day names
    for (i in shortDayNames.indices) {
      val shortName = shortDayNames[i]
      // An empty entry takes the first two characters of the short name, so "Mon" gives "Mo"; both
      // lists use the same Sunday-first order, so index i is the same day in each.
      if (twoLetterDayNames[i] == "") {
        twoLetterDayNames[i] = shortName.take(2)
      }
    }
  }

  private fun ensureLoaded() {
    if (!namesLoaded) return
    // Cleared before loading so that the nested getLongMonthNames call does not start the loaders
    // again.
    namesLoaded = false
    // The order matters: short month names are cut from long month names, short day names from
    // long day names, and two-letter names fall back to short day names.
    loadLongMonthNames()
    loadShortMonthNames()
    loadLongDayNames()
    loadShortDayNames()
    loadTwoLetterDayNames()
  }
}
