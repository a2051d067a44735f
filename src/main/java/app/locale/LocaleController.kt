/*
 * Picks a supported locale id from an Android Locale, loads its JSON translation resource into
 * ErrorMessages and makes it active, then invalidates DateNames so cached names are rebuilt.
 * Construction registers a LocaleLoadTask as ErrorMessages.loadTask for the initial load, and
 * later changes arrive through onConfigurationChanged.
 */
package app.locale

import android.content.res.Configuration
import app.json.JsonStreams
import app.logging.AppLogger
import app.core.AppContext
import kotlinx.serialization.json.jsonObject
import rs.core.severe
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import jsonutil.JsonObjects

class LocaleController(
  val resourceProvider: ResourceProvider
) {


  /**
   * Last applied locale, starting from the device default, whose language onConfigurationChanged
   * compares with the new one.
   */
  private var locale: Locale = Locale.getDefault()

  init {
    ErrorMessages.loadTask = LocaleLoadTask(this)
  }
  private fun applyLocale(newLocale: Locale) {
    val language = newLocale.getLanguage()
    val country = newLocale.getCountry()
    var activeLocaleId = ErrorMessages.buildLocaleId(language, country)
    val lang = ErrorMessages.getLanguageCode(activeLocaleId)

    // The language code, not the full id, is matched; an unsupported language switches to "en".
    val supportedLangs = arrayListOf(*ErrorMessages.supportedLocales)
    val containsLang = supportedLangs.indexOf(lang) != -1
    if (!containsLang) {
      activeLocaleId = "en"
    }
    ErrorMessages.sourceLocaleId = activeLocaleId

    val ctx = AppContext.getContext()
    // The localeResId resource is always read here and stored under activeLocaleId.
    val inputStream = ctx.resources.openRawResource(resourceProvider.localeResId)
    loadLocale(inputStream, activeLocaleId)
    // setLocaleId dispatches localeChanged, so it comes after the new translations are loaded.
    ErrorMessages.setLocaleId(activeLocaleId)

    locale = newLocale
    DateNames.invalidate()
  }

  fun onConfigurationChanged(newConfig: Configuration) {

    val newLocale = newConfig.locale

    // Only a language change causes a reload; a country-only change such as en-US to en-GB is
    // ignored.
    if(newLocale.language != locale.language) {
      applyLocale(newLocale)
    }
  }

  fun loadLocale(stream: InputStream, localeId: String) {
    val elem = try {
      JsonStreams.readJson(stream)
    } catch (e: IOException) {
      AppLogger.logException(e)
      null
    }
    // A read failure is logged and the method returns, leaving any earlier table for localeId in
    // place.
    if (elem == null) {
      severe("locale was not found, locale=" + localeId)
      return
    }

    ErrorMessages.loadTranslations(localeId, JsonObjects.toJsonObject(elem))
  }
  abstract class ResourceProvider {
    abstract val localeResId: Int
    abstract val defaultLocaleResId: Int
  }
}
