/*
 * Follows the app from the main screen to the current-weather settings: each screen's started
 * intent is read from its Robolectric shadow, and the next activity is built from it with setup.
 * Rows are found by their visible text through texts(), and the provider row by its adapter item.
 * The last asserts compare the location's provider with the app-wide provider read before the
 * choice.
 */
package app.weather.settings

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.location.LocationId
import app.weather.WeatherManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.AppTest
import yo.app.R
import yo.host.ui.options.WeatherSettingsActivity
import yo.weather.ui.mp.CurrentWeatherSettingsActivity

/**
 * The current weather of the main screen's location set to Rallelix, with the offer of its
 * forecast declined: the choice goes to the location, not to the app as a whole.
 */
class ForecastOfferSkipTest : AppTest() {
    @Test
    fun rallelixForTheLocationWithItsForecastOfferDeclinedGoesToTheLocation() {
        val main = launch().get()
        main.mainFragment!!.openWeatherSettings()
        val settingsIntent: Intent = shadowOf(main).nextStartedActivity
        val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java, settingsIntent).setup().get()
        val rows = settings.findViewById<ViewGroup>(R.id.rows)!!
        // Rows may fill in after setup, so the device runs until one reads "Current weather".
        device.runUntil { texts(rows).any { it.startsWith("Current weather") } }
        (0 until rows.childCount).first { texts(rows.getChildAt(it)).any { t -> t.startsWith("Current weather") } }.let { rows.getChildAt(it).performClick() }
        val currentIntent: Intent = shadowOf(settings).nextStartedActivity
        val current = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, currentIntent).setup().get()
        // The location this screen edits comes from its intent, and the provider is later read
        // back through LocationId.
        val locationId = current.intent.getStringExtra("extra_location_id")!!
        // Read before the choice, so the last assert can show that the app-wide provider is
        // unchanged.
        val appWide = WeatherManager.getProviderId("current")
        val list = current.findViewById<RecyclerView>(R.id.recycler_view)!!
        val adapter = list.adapter as app.ui.list.ForecastSettingsAdapter
        // Measured and laid out by hand so the RecyclerView binds view holders; before layout,
        // findViewHolderForAdapterPosition finds none.
        list.measure(0, 0)
        list.layout(0, 0, 720, 4000)
        val position = adapter.getItems().indexOfFirst { it is ProviderItem && it.providerId == "rallelix" }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()

        // Rallelix is offered for the forecast as well; "No" keeps the forecast as it is.
        @Suppress("DEPRECATION")
        current.onBackPressed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Gives the work queued by the dialog's button one second to run before the checks.
        device.runFor(1.0)
        assertTrue("the screen closes", current.isFinishing)
        assertEquals("rallelix", LocationId.get(locationId)!!.getProviderId("current"))
        assertEquals(appWide, WeatherManager.getProviderId("current"))
    }

    /**
     * Collects the text of every TextView under the view, depth first; other leaf views add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
