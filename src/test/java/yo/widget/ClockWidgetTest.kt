package yo.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.work.WorkManager
import app.location.LocationId
import app.tasks.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppStart
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.widget.clock.ClockSmallWidgetProvider

/**
 * A small clock widget added for an id, as the launcher adds it.
 */
class ClockWidgetTest : AppStart(firstStart = false) {
    @Test
    fun clockWidgetShowsTheHomePlaceAndHasItsWeatherDownloaded() {
        start()
        runUntilMainScreen()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(ClockSmallWidgetProvider::class.java, R.layout.clock_small_widget_layout)

        // The widget's info names the home; its location's weather download is enqueued.
        assertEquals("#home", Host.instance.model.widgetLocations.getWidgetInfo(id)?.locationId)
        val works = WorkManager.getInstance(app)
        device.runUntil { works.getWorkInfosForUniqueWork("weather_download:#home/current").get().isNotEmpty() }

        // The views pushed through AppWidgetManager show the home's place.
        val home = checkNotNull(YoModel.locationManager.resolveId("#home"))
        val name = LocationId.findInfo(home)!!.getName()
        device.runUntil { manager.getViewFor(id).findViewById<TextView>(R.id.location_name)?.text?.toString() == name }
        assertNotNull(manager.getViewFor(id).findViewById<TextView>(R.id.time))
    }
}
