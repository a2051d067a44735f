/*
 * Drives the forecast widget's configuration screen under Robolectric once the app has reached its
 * main screen. A widget id made by the shadow AppWidgetManager opens the screen, a location comes
 * back as the picker's result, and then Create is pressed. The test checks the screen's result
 * code and the widget id it returns, then waits on the device until the widget's own view shows
 * the location's name.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppStart
import yo.app.R
import yo.location.ui.mp.search.LocationPickerActivity
import yo.widget.forecast.GarnoLixConfigurationActivity
import yo.widget.forecast.GarnoLixProvider

/**
 * The forecast widget's configuration screen, as the launcher opens it for a widget id.
 */
class WidgetConfigTest : AppStart(firstStart = false) {
    @Test
    fun createGivesResultOkAndTheWidgetShowsTheChosenLocation() {
        start()
        runUntilMainScreen()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(GarnoLixProvider::class.java, R.layout.forecast_widget_layout)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app, GarnoLixConfigurationActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val screen = Robolectric.buildActivity(GarnoLixConfigurationActivity::class.java, intent).setup().get()

        // The preview above has a location_name of its own.
        screen.findViewById<View>(R.id.location_property).findViewById<View>(R.id.location_name).performClick()
        // generateSequence takes each started activity in turn and stops at null, so first()
        // throws if the picker was never started.
        val picker = generateSequence { shadowOf(screen).nextStartedActivityForResult }
            .first { it.intent.component?.className == LocationPickerActivity::class.java.name }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:2643743"))
        screen.findViewById<View>(R.id.create_widget_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(id, shadowOf(screen).resultIntent.getIntExtra("appWidgetId", -1))
        // text() fetches the widget's view again on each call, so every check by runUntil reads
        // the widget as it stands at that moment.
        fun text(viewId: Int) = manager.getViewFor(id).findViewById<TextView>(viewId)?.text?.toString()
        device.runUntil { text(R.id.location_name) == "London" }
    }
}
