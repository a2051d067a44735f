/*
 * Drives the app from the main screen into the search's recents and long-presses the first recent,
 * which must ask for LocationPropertiesActivity with request code 21. The test builds that
 * activity from the very intent it was started with, renames the place and presses OK, then hands
 * its result back to the main activity. The rename has landed once both the recents list and
 * LocationId show the new name.
 */
package location.properties

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import app.location.LocationId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testutil.AppStart
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationPropertiesActivity

/**
 * A long press on a recent location in the search opens its properties through
 * MainFragment; the name given there comes back and the search lists it.
 */
class LocationPropertiesTest : AppStart(firstStart = false) {
    @Test
    fun propertiesOpenForTheRecentLocationAndTheRenameIsApplied() {
        start()
        runUntilMainScreen()
        openSearch()
        val recents = activity.findViewById<ListView>(R.id.recents)
        device.runUntil { (recents.adapter?.count ?: 0) > 0 }
        // The id is read before the long press, so the later name checks refer to the same
        // location as recents row 0.
        val locationId = YoModel.locationManager.recentIds[0]
        recents.onItemLongClickListener.onItemLongClick(recents, null, 0, 0)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(21, started.requestCode)
        assertEquals(LocationPropertiesActivity::class.java.name, started.intent.component!!.className)
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, started.intent).setup().get()
        val name = properties.findViewById<EditText>(R.id.name)
        assertEquals(LocationId.find(locationId)!!.name, name.text.toString())
        name.setText("Our village")
        properties.findViewById<Button>(R.id.ok).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(properties).resultCode)

        // Without this hand-delivered result the rename never reaches the main activity, and the
        // wait below would time out.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(properties).resultIntent)
        device.runUntil { recents.adapter.getItem(0) == "Our village" }
        assertEquals("Our village", LocationId.find(locationId)!!.name)
    }
}
