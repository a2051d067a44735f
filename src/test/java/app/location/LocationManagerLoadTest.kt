/*
 * Checks how LocationManager loads and saves its state. Each new manager exposes a pendingUpdates
 * task, and load() starts it, runs the main loop until it finishes, and requires success. Changes
 * are written through repository.writeTaskRunner. savesOf counts its finished writes, and settle
 * waits until the main thread and the writer are both idle, so no save runs into the next test.
 * The tests cover three cases: a first run with no saved data, a second manager reading back what
 * a first one saved, and a restore from hand-written database rows, some of which cannot be read.
 */
package app.location

import app.core.AppContext
import app.storage.DatabaseHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.runMainUntil

@RunWith(RobolectricTestRunner::class)
class LocationManagerLoadTest {
    /**
     * The exact recent-id order expected on a first run with no saved data.
     */
    private val demoIds = listOf("gn:3067696", "gn:5128581", "gn:2775220", "gn:1850147", "gn:5368361", "gn:2643743")

    @Before
    fun setUp() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
    }

    private fun load(): LocationManager {
        val manager = LocationManager()
        // Constructing a manager sets pendingUpdates, and checkNotNull fails the test if it is
        // absent.
        val task = checkNotNull(manager.pendingUpdates)
        task.start()
        runMainUntil { task.isFinished }
        assertTrue(task.isSuccess)
        return manager
    }

    /** Lets the manager's pending saves end, so that none outlives the test. */
    private fun settle(manager: LocationManager) {
        runMainUntil { !AppContext.mainThreadController.isBusy() && !manager.repository.writeTaskRunner.isRunning }
    }

    /** Counts the manager's finished saves from now on. */
    private fun savesOf(manager: LocationManager): () -> Int {
        var saves = 0
        // The counter is captured by both the listener and the returned lambda. The lambda reads
        // the current count, and the listener stays registered on that manager.
        manager.repository.writeTaskRunner.onFinishSignal.add { saves++ }
        return { saves }
    }

    @Test
    fun firstRunHasHomeAndTheDemoLocations() {
        val manager = load()
        assertEquals(demoIds, manager.recentIds)
        // A first run sets mode to GLOBAL_ADDED. A restore from existing rows leaves it null (last
        // test).
        assertEquals(LocationManager.Mode.GLOBAL_ADDED, manager.mode)
        assertEquals("gn:2640729", manager.resolveId("#home"))
        assertEquals("Oxford", LocationId.getOrThrow("gn:2640729").name)
        assertEquals("Tokyo", LocationId.getOrThrow("gn:1850147").name)
        assertTrue(manager.homeController.isHomeReady)
        settle(manager)
    }

    @Test
    fun secondStartReadsBackWhatTheFirstSaved() {
        val first = load()
        val saves = savesOf(first)
        // One save follows the first load. Waiting for it means the edits below are counted as the
        // second save.
        runMainUntil { saves() == 1 }
        // The unprefixed "2640729" is stored as "gn:2640729" and marked favorite, and it goes
        // ahead of the demo ids.
        first.addRecents(listOf("2640729"), true)
        first.setFixedHomeId2("gn:2643743")
        first.selectLocation("gn:1850147")
        first.geoProvider.setCoordinates(51.75, -1.26)
        first.geoProvider.locationId = "gn:2640729"
        first.setGeoLocationOn(true)
        // The test expects all the edits above to be written in one further save before the second
        // manager reads them.
        runMainUntil { saves() == 2 && !first.repository.writeTaskRunner.isRunning }

        val second = load()
        assertEquals(listOf("gn:2640729") + demoIds, second.recentIds)
        assertTrue(second.recentMap.getValue("gn:2640729").favorite)
        assertEquals("gn:2643743", second.fixedHomeId)
        assertEquals("gn:2643743", second.resolveId("#home"))
        assertEquals("gn:1850147", second.selectedLocationId)
        assertTrue(second.isGeoLocationOn)
        assertEquals("gn:2640729", second.geoProvider.locationId)
        assertEquals(51.75, second.geoProvider.latitude, 1e-6)
        val london = LocationId.getOrThrow("gn:2643743")
        assertEquals("London", london.name)
        assertNotNull(london.requireServerInfo().landscapes)
        assertEquals(1f, london.timeZoneOffset)
        assertTrue(london.isDemo)
        settle(second)
    }

    @Test
    fun restoreSkipsWhatItCannotReadAndPutsFavoritesFirst() {
        val db = DatabaseHolder.getDatabase()
        // Builds a minimal stored row with just a server block.
        fun row(id: String, name: String) = """{"server":{"id":"$id","name":"$name","path":"1/2/3","latitude":"1","longitude":"2"}}"""
        db.locationQueries.insert("gn:2643743", row("gn:2643743", "London"))
        db.locationQueries.insert("gn:1850147", row("gn:1850147", "Tokyo"))
        // A row that is not JSON is skipped, so findInfo returns null for it.
        db.locationQueries.insert("gn:1", "not json")
        // A district whose city is stored nowhere is skipped; the locations after it still load.
        db.locationQueries.insert("gn:5", row("gn:5", "District").replace("}}", ""","city":"gn:999"}}"""))
        // The saved list shows how recents are restored. "2643743" resolves to gn:2643743. "gn:7"
        // has no row and is dropped. The favorite gn:1850147 moves to the front, giving
        // [gn:1850147, gn:2643743].
        db.keyValueQueries.put("location", """{"recentLocations":{"location":[{"id":"2643743"},{"id":"gn:7"},""" +
            """{"id":"gn:1850147","isFavorite":true}]}}""")

        val manager = load()
        assertEquals(listOf("gn:1850147", "gn:2643743"), manager.recentIds)
        // The repository records that the restore skipped entries.
        assertTrue(manager.repository.isRestoreSkipped)
        assertNull(LocationId.findInfo("gn:1"))
        assertNull(LocationId.findInfo("gn:5"))
        assertNull(manager.mode)
        settle(manager)
    }
}
