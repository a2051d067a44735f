package yo.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import app.location.LocationId
import app.tasks.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppStart
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.widget.forecast.GarnoLixProvider

/**
 * Issue #17: a forecast widget added for an id, as the launcher adds it.
 */
class ForecastWidgetTest : AppStart(firstStart = false) {
    @Test
    fun forecastWidgetShowsTheHomePlaceAndTemperatureAfterTheWeatherDownload() {
        start()
        runUntilMainScreen()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(GarnoLixProvider::class.java, R.layout.forecast_widget_layout)
        assertEquals("#home", Host.instance.model.widgetLocations.getWidgetInfo(id)?.locationId)

        val home = checkNotNull(YoModel.locationManager.resolveId("#home"))
        val name = LocationId.findInfo(home)!!.getName()
        fun text(viewId: Int) = manager.getViewFor(id).findViewById<TextView>(viewId)?.text?.toString()
        device.runUntil { text(R.id.location_name) == name && text(R.id.temperature)?.endsWith("°") == true }
    }
}
