package app.weather.settings

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.landscape.hud.WarningButton
import app.main.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.AppTest
import yo.activity.MainActivity
import yo.app.R
import yo.weather.ui.mp.WeatherAlertActivity
import yo.weather.ui.mp.WeatherAlertListActivity

/**
 * The weather alerts of the location, opened from the HUD's alert button, with the
 * stand-in servers (Vienna's data line names two alerts, Bratislava's one).
 */
class WeatherAlertScreensTest : AppTest(48.21, 16.37) {
    /** Presses the HUD's alert button once the location's alerts show on it; the screen it opens. */
    private fun pressAlertButton(main: MainActivity, alerts: Int): Intent {
        val fragment: MainFragment = main.mainFragment!!
        val button = fragment.win.glView.screen.getChildByNameOrNullRecursive("warningButton") as WarningButton
        device.runUntil { button.getAlertInfo()?.alerts?.size == alerts && button.isVisible() }
        button.threadController.post { button.action() }
        device.runUntil { shadowOf(main).peekNextStartedActivity() != null }
        return shadowOf(main).nextStartedActivity
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): RecyclerView {
        assertEquals(type.name, intent.component?.className)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        device.runUntil { list.adapter != null }
        list.measure(0, 0)
        list.layout(0, 0, 720, 4000)
        return list
    }

    private fun title(list: RecyclerView, position: Int): String =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.title)!!.text.toString()

    /** One start: the app's Host and model are process-wide, so the cases run in order. */
    @Test
    fun severalAlertsOpenTheirListAndOneAlertItsScreen() {
        // Several alerts: the list, most severe first; a row opens that alert.
        val home = launch()
        shadowOf(home.get()).clearNextStartedActivities() // the first launch's help page
        val list = start(WeatherAlertListActivity::class.java, pressAlertButton(home.get(), 2))
        assertEquals(listOf("Wind", "Flood"), (0 until list.adapter!!.itemCount).map { title(list, it) })
        // A live alert's row gives its end as a time of day (on another day, after the date).
        val description = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.description)!!.text
        assertTrue("$description", Regex("LIVE — (\\d{4}-\\d\\d-\\d\\d )?\\d\\d:\\d\\d").matches(description))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val flood = start(WeatherAlertActivity::class.java, shadowOf(list.context as Activity).nextStartedActivity)
        assertEquals("Flood", title(flood, 0))
        home.pause().stop().destroy()

        // One alert: its own screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("locationId", "gn:3060972")
        val main = launch(intent)
        val one = start(WeatherAlertActivity::class.java, pressAlertButton(main.get(), 1))
        assertEquals("Mist", title(one, 0))
    }
}
