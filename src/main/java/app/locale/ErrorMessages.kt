/*
 * Holds translation tables keyed by locale id and resolves keys to text, falling back from the
 * active locale to "en" and then to the key itself, with "{n}" placeholder substitution on top. It
 * also keeps the active and source locale ids, sets the right-to-left flags when the active id
 * changes, and fires localeChanged so listeners can refresh. Many small accessors just forward to
 * getString or getLanguageCode. Tables arrive through loadTranslations, which LocaleController
 * feeds.
 */
package app.locale

import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject
import rs.core.event.LocaleChangeEvent
import rs.core.severe
import rs.core.task.Task2
import jsonutil.JsonObjects

object ErrorMessages {

  private var localeId = "en-US"
  /**
   * Locale id resolved from the device; the language checks such as isRussian and isFinnish read
   * this id rather than the active one.
   */
  @JvmStatic
  var sourceLocaleId = "en-US"

  @JvmField
  var localeChanged: LocaleChangeEvent = LocaleChangeEvent()

  @JvmField
  var isRtlLocale = false
  @JvmField
  var isRtl = false

  @JvmField
  var loadTask: Task2? = null

  /**
   * Maps a locale id to its table of keys and texts; the "en" table is the fallback for keys
   * missing from the active table.
   */
  private val translations = HashMap<String, Map<String, String>>()

  /**
   * The loaders compare entries against a code from getLanguageCode, so an entry must be, for
   * example, "ru" rather than "ru-RU" to match.
   */
  @set:JvmName("supportedLocalesValue")
  var supportedLocales = emptyArray<String>()

  fun setSupportedLocales(locales: Array<String>) {
    supportedLocales = locales
  }


  fun buildLocaleId(language: String, country: String): String {
    return normalizeLocale(if ("" != country) "$language-$country" else language)
  }

  // Replaces "{n}" placeholders in the translated string with the given params
  @JvmStatic
  fun getString(key: String, vararg params: String?): String {
    // Scans the translated text one character at a time: "{" opens a placeholder, digits collect
    // the index, and "}" inserts params[index]; "{0} days left" with "5" gives "5 days left".
    val str = getString(key)
    val len = str.length
    var buf = ""
    var paramIndexBuf = ""
    var inParamIndex = false
    for (i in 0 until len) {
      val s = str.substring(i, i + 1)
      var digit: Int
      digit = try {
        s.toInt()
      } catch (nfe: NumberFormatException) {
        -1
      }
      if (inParamIndex) {
        if (digit != -1) {
          paramIndexBuf += digit
          continue
        } else if ("}" == s) {
          var paramIndex = try {
            paramIndexBuf.toInt()
          } catch (e: NumberFormatException) {
            -1
          }
          // An index outside params, or an empty "{}" that parses to -1, is logged through severe
          // and the placeholder is dropped; a null param is appended as the text "null".
          if (paramIndex >= 0 && paramIndex + 1 <= params.size) {
            buf += params[paramIndex]
          } else {
            severe("Unexpected index value, index=" + paramIndex + ", arguments.length=" + params.size + ", key=" + key)
          }
          paramIndexBuf = ""
          inParamIndex = false
          continue
        }
      }
      // Digits outside braces are copied as text; after a "{", any character other than a digit or
      // "}" is copied with the brace dropped, so "{a}" becomes "a}".
      if ("{" == s) {
        inParamIndex = true
      } else {
        buf += s
        inParamIndex = false
      }
    }
    return buf
  }

  @JvmStatic
  fun getString(key: String): String {
    return run {
      // Lookup runs through the active table, then the "en" table, then the key; an empty string
      // counts as missing at each step, so a non-empty key never yields an empty result.
      var str = lookupString(key)
      if (str == null || str == "") {
        val strings = translations["en"]
        if (strings != null) {
          str = strings[key]
        }
      }
      // a missing key is returned as is
      if (str == null || str == "") key else str
    }
  }

  @JvmStatic
  operator fun get(key: String): String = getString(key)

  fun getMessage(key: String): String = getString(key)

  @JvmStatic
  fun format(key: String, vararg params: String?): String = getString(key, *params)

  fun localize(key: String): String = getString(key)

  fun translate(key: String): String = getString(key)

  fun confirmText(): String = getString("OK")

  fun find(key: String): String? = lookupString(key)

  @JvmStatic
  fun lookupString(key: String): String? {
    // Returns null when no table exists for the active id or the key is absent, with no fallback.
    val strings = translations[localeId]
    return strings?.get(key)
  }


  @JvmStatic
  fun normalizeLocale(locale: String): String {
    var locale = locale
    locale = locale.replace("_", "-")
    if ("zh-CN" == locale) {
      locale = "chs" // Simplified Chinese
    }
    if ("zh-HK" == locale) {
      locale = "cht" // Traditional Chinese
    }
    if ("zh-TW" == locale) {
      locale = "cht" // Traditional Chinese
    }
    if ("nb-NO" == locale) {
      locale = "no-NO" // Norwegian
    }
    if ("in-ID" == locale) {
      locale = "id" // Indonesian
    }
    if ("iw-IL" == locale) {
      locale = "he-IL" // hebrew
    }
    return locale
  }

  @JvmStatic
  fun getLanguageCode(locale: String): String {
    var language = locale
    if (language != "") {
      // The id is cut to two letters only when the first separator sits at index 2: "en-US" gives
      // "en", while "chs" and "fil-PH" come back whole.
      var splitIndex = language.indexOf("-")
      if (splitIndex == -1) {
        splitIndex = language.indexOf("_")
      }
      if (splitIndex == 2) {
        language = language.substring(0, 2)
      }
    }
    return language
  }

  @JvmStatic
  fun setLocaleId(localeId: String) {

    // Setting the same id again does nothing, so localeChanged fires only on a real change, after
    // both RTL flags are updated.
    if (this.localeId == localeId) return
    this.localeId = localeId
    val lang = getLanguageCode(localeId)
    val isRTL = "ar" == lang || "fa" == lang || "he" == lang
    isRtlLocale = isRTL
    isRtl = isRtlLocale

    localeChanged.dispatch()
  }

  @JvmStatic
  val doneText: String
    get() {
      var doneText: String
      // English always gets the literal "Done"; other languages try the "Done" key and, when it
      // comes back unchanged, the "Finish" key.
      if ("en" == getLanguageCode(localeId)) {
        doneText = "Done"
      } else {
        doneText = getString("Done")
        if (doneText == "Done") doneText = getString("Finish")
      }
      return doneText
    }

  @JvmStatic
  val optionsText: String
    get() {
      var str = getString("Options")
      if ("Options" == str) str = "Settings"
      return str
    }

  @JvmStatic
  val activeLocaleId: String
    get() = localeId

  fun getLocaleId(): String = localeId

  fun getLocale(): String = localeId

  /**
   * The language of the source locale, e.g. "ru" for "ru-RU".
   */
  fun getLanguage(): String = getLanguageCode(sourceLocaleId)

  fun getCurrentLocale(): String = localeId

  fun getLanguage(locale: String): String = getLanguageCode(locale)

  fun normalizeLanguage(locale: String): String = getLanguageCode(locale)

  @JvmStatic
  val isSlavicCyrillic: Boolean
    get() {
      val language = getLanguageCode(sourceLocaleId).lowercase()
      return "ru" == language || "uk" == language || "be" == language
    }

  @JvmStatic
  val isFinnish: Boolean
    get() {
      val language = getLanguageCode(sourceLocaleId).lowercase()
      return "fi" == language
    }

  @JvmStatic
  val isRussian: Boolean
    get() {
      val language = getLanguageCode(sourceLocaleId).lowercase()
      return "ru" == language
    }

  @JvmStatic
  val isBritishEnglish: Boolean
    get() = "en-UK" == sourceLocaleId || "en-GB" == sourceLocaleId
  @JvmStatic
  val isUsEnglish: Boolean
    get() = "en-US" == sourceLocaleId

  fun getDaysLeftText(days: Int): String {
    var str = getString("{0} days left", days.toString())
    // Only for the "ru" active language and exactly 3 days is one word form in the formatted text
    // swapped for another.
    if (getLanguageCode(localeId) == "ru" && days == 3) {
      str = str.replace("дней", "дня")
    }
    return str
  }

  fun getUnlockText(days: Int): String {
    var str = getString("Watch a short video to unlock the landscape for {0} days", days.toString())
    if (getLanguageCode(localeId) == "ru" && days == 3) {
      str = str.replace("дней", "дня")
    }
    return str
  }

  fun getWatchAdText(): String {
    return if ("en" == getLanguageCode(localeId)) {
      "Watch ad"
    } else {
      getString("Watch video")
    }
  }

  val currentLanguage: String
    get() = getLanguageCode(localeId)

  fun loadTranslations(locale: String, json: JsonObject) {
    // A fresh table replaces any earlier one for this locale, so keys absent from the new JSON are
    // gone; LinkedHashMap keeps the JSON key order.
    val translations = LinkedHashMap<String, String>()
    for ((key, value) in json) {
      translations[key] = JsonObjects.toJsonPrimitive(value).content
    }
    this.translations[locale] = translations
  }
}
