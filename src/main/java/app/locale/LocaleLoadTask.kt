/*
 * Runs the initial locale load on the app executor. doRun resolves the default locale to a
 * supported id, loads the default "en" strings and then the locale's own resource. doFinish makes
 * that id both the source and the active locale, and doAfterFinish clears ErrorMessages.loadTask.
 */
package app.locale

import app.core.AppContext
import app.core.DebugFlags
import rs.core.p
import rs.core.task.ExecutableTask
import rs.core.task.TaskEvent
import java.util.Locale

class LocaleLoadTask(private val localeController: LocaleController): ExecutableTask(AppContext.getExecutor()) {

  private var language: String? = null
  private lateinit var localeId: String

  protected override fun doAfterFinish() {
    ErrorMessages.loadTask = null
  }

  protected override fun doFinish(e: TaskEvent) {
    super.doFinish(e)
    // Both ids are set only after the tables are loaded, and setLocaleId dispatches localeChanged,
    // so listeners see the loaded translations.
    ErrorMessages.sourceLocaleId = localeId
    ErrorMessages.setLocaleId(localeId)
  }

  override fun doRun() {

    val locale = Locale.getDefault()
    val language = locale.getLanguage()
    val country = locale.getCountry()
    localeId = ErrorMessages.buildLocaleId(language, country)
    this.language = ErrorMessages.getLanguageCode(localeId)
    val supportedLanguages = arrayListOf(*ErrorMessages.supportedLocales)
    // This is the same supported-language check as in LocaleController.applyLocale, with "en" as
    // the fallback.
    val iLang = supportedLanguages.indexOf(this.language)
    if (iLang == -1) {
      localeId = "en"
      this.language = "en"
    }

    val ctx = AppContext.getContext()

    // The default "en" strings are always loaded first
    val enInputStream = ctx.resources.openRawResource(localeController.resourceProvider.defaultLocaleResId)
    localeController.loadLocale(enInputStream, "en")

    if (DebugFlags.isDebug) p("locale lang=" + this.language)

    // The locale resource is read only for a non-English language; English uses the default table
    // loaded above.
    if (this.language != null && this.language != "en") {

      val inputStream = ctx.resources.openRawResource(localeController.resourceProvider.localeResId)
      localeController.loadLocale(inputStream, localeId)
    }
  }
}
