/*
 * Checks that LocaleController loads translations into the global ErrorMessages, and how
 * ErrorMessages fills placeholders. ErrorMessages keeps its state across tests, so the tests set
 * the default locale and supportedLocales, and restore() puts both back afterwards. Constructing a
 * LocaleController leaves a loadTask in ErrorMessages. Lookups return null until that task has
 * been started and run on the main loop, and once it finishes loadTask is cleared.
 */
package app.locale

import android.content.res.Configuration
import app.core.AppContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.runMainUntil
import yo.app.R
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocaleTest {
    /**
     * Captured when the test instance is built, before any test changes the default locale.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restore() {
        Locale.setDefault(defaultLocale)
        ErrorMessages.supportedLocales = emptyArray()
    }

    @Test
    fun loadsDefaultAndDeviceLocaleTranslations() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        Locale.setDefault(Locale("ru", "RU"))
        // With "ru" supported, the ru-RU default locale is chosen, so getLocaleId gives "ru-RU"
        // after loading.
        ErrorMessages.supportedLocales = arrayOf("en", "ru")
        LocaleController(object : LocaleController.ResourceProvider() {
            override val localeResId = R.raw.locale
            override val defaultLocaleResId = R.raw.locale_en
        })
        assertNull(ErrorMessages.lookupString("Network error"))
        val task = checkNotNull(ErrorMessages.loadTask)
        task.start()
        runMainUntil { task.isFinished }
        assertEquals("ru-RU", ErrorMessages.getLocaleId())
        assertNotNull(ErrorMessages.lookupString("Network error"))
        assertNull(ErrorMessages.loadTask)
    }

    @Test
    fun aLanguageChangeIsAnnouncedOnceItsTranslationsAreLoaded() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        ErrorMessages.supportedLocales = arrayOf("en", "fr")
        val controller = LocaleController(object : LocaleController.ResourceProvider() {
            override val localeResId = R.raw.locale
            override val defaultLocaleResId = R.raw.locale_en
        })
        val startLocaleId = ErrorMessages.getLocaleId()
        var seen: String? = null
        // The listener records the lookup at the moment localeChanged fires. Before loading,
        // lookups return null, so a non-null value shows the strings were already loaded when the
        // change was announced.
        val listener = { seen = ErrorMessages.lookupString("Network error") }
        ErrorMessages.localeChanged.add(listener)
        controller.onConfigurationChanged(Configuration().apply { setLocale(Locale("fr", "FR")) })
        // The listener is removed first so that setLocaleId on the next line cannot overwrite
        // seen.
        ErrorMessages.localeChanged.remove(listener)
        ErrorMessages.setLocaleId(startLocaleId)
        assertEquals("Network error", seen)
    }

    @Test
    fun fillsPlaceholdersAndDropsOutOfRangeOnes() {
        assertEquals("5 days left", ErrorMessages.getString("{0} days left", "5"))
        // "{12}" has no matching argument and becomes empty text. With one argument "x", this
        // gives "a=x, b=".
        assertEquals("a=x, b=", ErrorMessages.getString("a={0}, b={12}", "x"))
        // Only argument 0 exists, so "{1}" is dropped and "{0}" becomes "x", giving " and x".
        assertEquals(" and x", ErrorMessages.getString("{1} and {0}", "x"))
    }
}
