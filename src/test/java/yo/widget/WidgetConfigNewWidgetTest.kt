package yo.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppStart
import yo.app.R
import yo.widget.forecast.GarnoLixConfigurationActivity
import yo.widget.forecast.GarnoLixProvider

/**
 * WidgetConfigTest's screen for a widget just placed: the user can create it. The app's
 * singletons allow one started app per class, hence a class of its own.
 */
class WidgetConfigNewWidgetTest : AppStart(firstStart = false) {
    @Test
    fun aNewWidgetsScreenShowsCreate() {
        start()
        runUntilMainScreen()
        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // As a launcher places a widget with a configuration screen: the id is bound and the
        // screen opens before the widget's first update.
        val id = 42
        manager.bindAppWidgetId(id, ComponentName(app, GarnoLixProvider::class.java))
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app, GarnoLixConfigurationActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val screen = Robolectric.buildActivity(GarnoLixConfigurationActivity::class.java, intent).setup().get()

        assertEquals("Create is shown", true, screen.findViewById<View>(R.id.create_widget_button).isShown)
    }
}
