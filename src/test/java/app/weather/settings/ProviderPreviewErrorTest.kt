/*
 * Opens the main screen on Prague through the intent's locationId extra and waits until the scene
 * has selected it. Then it follows the started intents to the current-weather settings, where each
 * provider's preview load fails because the weather server has no data for Prague. The test waits
 * until every ProviderItem carries weatherInfo, checks that no nowcast arrived, and then lays out
 * the list to inspect the first provider row's views.
 */
package app.weather.settings

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.options.WeatherSettingsActivity
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * A provider whose preview load fails (the weather server has no line for Prague)
 * shows its row without weather.
 */
class ProviderPreviewErrorTest : AppTest() {
    @Test
    fun aFailedPreviewShowsItsRowWithoutWeather() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("locationId", "gn:3067696")
        val main = launch(intent).get()
        // Waits until the scene's selected location is Prague, so the settings opened next are for
        // it.
        device.runUntil { main.mainFragment!!.win.getSceneState().location.getSelectedId() == "gn:3067696" }
        main.mainFragment!!.openWeatherSettings()
        val settingsIntent: Intent = shadowOf(main).nextStartedActivity
        val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java, settingsIntent).setup().get()
        val rows = settings.findViewById<ViewGroup>(R.id.rows)!!
        device.runUntil { texts(rows).any { it.startsWith("Current weather") } }
        (0 until rows.childCount).first { texts(rows.getChildAt(it)).any { t -> t.startsWith("Current weather") } }.let { rows.getChildAt(it).performClick() }
        val currentIntent: Intent = shadowOf(settings).nextStartedActivity
        // Confirms that the row opened the current-weather screen before that screen is built.
        assertEquals(CurrentWeatherSettingsActivity::class.java.name, currentIntent.component?.className)
        val current = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, currentIntent).setup().get()
        val list = current.findViewById<RecyclerView>(R.id.recycler_view)!!
        val adapter = list.adapter as app.ui.list.ForecastSettingsAdapter
        // A lambda, so each call reads the adapter's items again while the previews finish.
        val providers = { adapter.getItems().filterIsInstance<ProviderItem>() }
        // Every preview has finished, failed: the row has weather info but no weather to show.
        device.runUntil { providers().isNotEmpty() && providers().all { it.weatherInfo != null } }
        // A failed preview shows up as weatherInfo present with a null nowcast.
        assertTrue(providers().all { it.weatherInfo!!.nowcast == null })
        list.measure(0, 0)
        list.layout(0, 0, 720, 4000)
        val row = list.findViewHolderForAdapterPosition(adapter.getItems().indexOf(providers().first()))!!.itemView
        // The row hides both its text and its no-weather overlay.
        assertEquals(View.GONE, row.findViewById<View>(R.id.text)!!.visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.no_weather_overlay)!!.visibility)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
