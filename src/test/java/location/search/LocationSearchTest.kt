/*
 * Types queries into the search field over the main screen and reads the suggestions list row by
 * row as its adapter fills. It then picks a suggestion and waits for the selection and the recent
 * ids to follow it.
 */
package location.search

import android.widget.EditText
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The location search over the main screen lists the places a query names and opens
 * the one picked.
 */
class LocationSearchTest : AppStart(firstStart = false) {
    /**
     * Reads every adapter row in order; a list with no adapter yet counts as zero rows, so this
     * returns an empty list instead of failing.
     */
    private fun items(list: ListView): List<Any> = (0 until (list.adapter?.count ?: 0)).map { list.adapter.getItem(it) }

    @Test
    fun twoLettersListThePlacesAndAPickOpensOneAmongTheRecents() {
        start()
        runUntilMainScreen()
        openSearch()
        val query = activity.findViewById<EditText>(R.id.query)
        val suggestions = activity.findViewById<ListView>(R.id.suggestions)
        query.setText("Pa")
        device.runUntil { items(suggestions).size == 2 }
        assertEquals(listOf("Paris", "Palermo"), items(suggestions))

        // An empty query lists nothing.
        query.setText("")
        device.runUntil(seconds = 2.0) { true }
        assertEquals(emptyList<Any>(), items(suggestions))

        // The query is typed again because the empty query left the list empty.
        query.setText("Pa")
        device.runUntil { items(suggestions).size == 2 }
        suggestions.performItemClick(null, 1, 1)
        device.runUntil { selectedLocationId == PALERMO }
        assertTrue(PALERMO in YoModel.locationManager.recentIds)
    }

    companion object {
        private const val PALERMO = "gn:2523920"
    }
}
