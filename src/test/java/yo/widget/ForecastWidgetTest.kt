/*
 * Starts the app as a returning user, waits for the main screen, then adds two GarnoLix forecast
 * widgets through the shadow AppWidgetManager. Each new widget should point at #home and, once its
 * weather is downloaded, show the home's name and a temperature ending in a degree sign. An
 * APPWIDGET_UPDATE for both ids is then delivered straight to the provider. Each widget's gear
 * click must then start the configuration activity with that widget's own id.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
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
import yo.widget.forecast.GarnoLixConfigurationActivity
import yo.widget.forecast.GarnoLixProvider

/**
 * A forecast widget added for an id, as the launcher adds it; its gear, in the views
 * that an APPWIDGET_UPDATE builds, opens the widget's configuration screen; with two placed, each its own.
 */
class ForecastWidgetTest : AppStart(firstStart = false) {
    @Test
    fun forecastWidgetShowsTheHomePlaceAndTemperatureAfterTheWeatherDownloadAndItsGearOpensItsConfiguration() {
        start()
        runUntilMainScreen()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // createWidget returns the new widget id, and both the widget info and the pushed views
        // are looked up by it.
        val id = manager.createWidget(GarnoLixProvider::class.java, R.layout.forecast_widget_layout)
        assertEquals("#home", Host.instance.model.widgetLocations.getWidgetInfo(id)?.locationId)

        val home = checkNotNull(YoModel.locationManager.resolveId("#home"))
        val name = LocationId.findInfo(home)!!.getName()
        val second = manager.createWidget(GarnoLixProvider::class.java, R.layout.forecast_widget_layout)
        // Reads a text view from the views last pushed for the widget; gives null when the view is
        // missing.
        fun text(widgetId: Int, viewId: Int) = manager.getViewFor(widgetId).findViewById<TextView>(viewId)?.text?.toString()
        for (widgetId in intArrayOf(id, second)) {
            device.runUntil { text(widgetId, R.id.location_name) == name && text(widgetId, R.id.temperature)?.endsWith("°") == true }
        }

        // With two widgets placed, each one's gear opens the configuration of its own id.
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id, second))
        // Sent to the provider of the first id with both ids in the intent, so this one update
        // rebuilds both widgets' views, gear targets included.
        manager.getAppWidgetProviderFor(id).onReceive(app, update)
        // Drains the activities started so far, so the next nextStartedActivity is the one the
        // click starts.
        while (shadowOf(app).nextStartedActivity != null) continue
        for (widgetId in intArrayOf(id, second)) {
            manager.getViewFor(widgetId).findViewById<View>(R.id.btn_configuration).performClick()
            val config = shadowOf(app).nextStartedActivity
            assertEquals(GarnoLixConfigurationActivity::class.java.name, config.component?.className)
            // A missing extra gives -1, which matches no widget id, so the check fails.
            assertEquals(widgetId, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
    }
}
