package app.weather.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.location.LocationId
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import yo.app.R
import yo.host.ui.options.WeatherSettingsActivity
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity

/**
 * The weather settings screens, opened from the main screen as the app opens them,
 * with the stand-in servers.
 */
class WeatherSettingsScreensTest : AppTest() {
    private fun <T : Activity> open(from: Activity, type: Class<T>, start: () -> Unit): T {
        start()
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        device.runUntil { activity.findViewById<View>(R.id.toolbar) != null }
        return activity
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun clickRow(list: RecyclerView, position: Int) {
        list.measure(0, 0)
        list.layout(0, 0, 720, 4000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** One start: the app's Host and model are process-wide, so the jobs run in order. */
    @Test
    fun settingsRowsOpenCurrentAndForecastWhoseChoicesGoToTheLocation() {
        val main = launch().get()
        val fragment: MainFragment = main.mainFragment!!

        // The weather settings list their rows.
        val settings = open(main, WeatherSettingsActivity::class.java) { fragment.openWeatherSettings() }
        val rows = settings.findViewById<ViewGroup>(R.id.rows)
        val shown = texts(rows)
        for (row in listOf("Current weather", "Weather forecast", "Fix Weather", "Water temperature", "UV index", "Rain chance")) {
            assertTrue("$row in $shown", shown.any { it.startsWith(row) })
        }

        // Current weather: each provider previews its weather; the one chosen goes to the
        // location, and the location's weather is read again for it (from the cache, where its
        // preview put it).
        val openCurrent = {
            open(settings, CurrentWeatherSettingsActivity::class.java) {
                texts(rows).indexOfFirst { it.startsWith("Current weather") }.let { rows.getChildAt(it).performClick() }
            }
        }
        val current = openCurrent()
        val locationId = current.intent.getStringExtra("extra_location_id")!!
        val list = current.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as app.ui.list.ForecastSettingsAdapter
        device.runUntil { adapter.getItems().filterIsInstance<ProviderItem>().all { it.weatherInfo?.nowcast != null } }
        // Stations: the map's stand-in lists the stations near the location from the server;
        // a station picked (a click shows its card, a second one chooses it) is handed back.
        adapter.buttonClickListener!!.invoke(0)
        val intent: Intent = shadowOf(current).nextStartedActivity
        val map = Robolectric.buildActivity(yo.station.StationsMapActivity::class.java, intent).setup().get()
        val stations = map.findViewById<RecyclerView>(R.id.recycler_view)
        val stationAdapter = stations.adapter as app.ui.list.ForecastSettingsAdapter
        device.runUntil { stationAdapter.getItems().isNotEmpty() }
        assertTrue(servers.weather.requests.any { it["request"] == "station_list" })
        val station = stationAdapter.getItems().indexOfFirst { it is StationItem && it.providerId == "LFPO" }
        clickRow(stations, station)
        clickRow(stations, station)
        assertTrue(map.isFinishing)
        val picked = shadowOf(map).resultIntent
        assertEquals("LFPO", picked.getStringExtra("station_id"))

        // The station handed back goes to the location on back, and its weather loads (no loop).
        shadowOf(current).receiveResult(intent, Activity.RESULT_OK, picked)
        val location = fragment.win.getSceneState().location
        var reloaded = false
        location.locationNotifier.signal().add { reloaded = true }
        val fromStation = { servers.weather.requests.count { it["station"] == "LFPO" } }
        val before = fromStation()
        @Suppress("DEPRECATION")
        current.onBackPressed()
        assertTrue(current.isFinishing)
        device.runUntil { fromStation() > before && reloaded && location.locationNotifier.currentWeather.isLoaded() }
        device.runFor(1.0)
        val loaded = fromStation()
        device.runFor(2.0)
        assertEquals(loaded, fromStation())

        // The provider chosen instead goes to the location.
        val current2 = openCurrent()
        val list2 = current2.findViewById<RecyclerView>(R.id.recycler_view)
        clickRow(list2, (list2.adapter as app.ui.list.ForecastSettingsAdapter).getItems().indexOfFirst { it is ProviderItem && it.providerId == "yrno" })
        reloaded = false
        @Suppress("DEPRECATION")
        current2.onBackPressed()
        assertTrue(current2.isFinishing)
        assertEquals("yrno", LocationId.get(locationId)!!.getProviderId("current"))
        device.runUntil { reloaded }

        // Forecast: the provider chosen goes to the location on back.
        val forecast = open(settings, ForecastWeatherSettingsActivity::class.java) {
            texts(rows).indexOfFirst { it.startsWith("Weather forecast") }.let { rows.getChildAt(it).performClick() }
        }
        val forecastList = forecast.findViewById<RecyclerView>(R.id.recycler_view)
        val forecastAdapter = forecastList.adapter as app.ui.list.ForecastSettingsAdapter
        clickRow(forecastList, forecastAdapter.getItems().indexOfFirst { it is ProviderItem && it.providerId == "owm" })
        @Suppress("DEPRECATION")
        forecast.onBackPressed()
        assertTrue(forecast.isFinishing)
        assertEquals("owm", LocationId.get(locationId)!!.getProviderId("forecast"))
    }
}
