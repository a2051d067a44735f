/*
 * Tests weather loading through WeatherLoadTask against a local WeatherServer fed from a CSV, and
 * uses the number of requests the server has counted to tell downloads from cache or disk reads.
 * setUp points the app's root domain at that server's port and reloads LocationIdResolver. It
 * waits until the resolver has no pending updates, so each test starts with its locations
 * resolved. tearDown stops the server, and each test drives the main looper with runMainUntil
 * until its task finishes.
 */
package app.weather

import app.core.AppContext
import app.core.LocationIdResolver
import app.location.LocationId
import cache.WeatherStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.WeatherServer
import testutil.runMainUntil
import yo.core.options.AppPrefs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WeatherManagerTest {
    private lateinit var server: WeatherServer

    @Before
    fun setUp() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        // The server is started first because the root domain set next needs the port it got.
        server = WeatherServer(File("stubs/server/weather.csv")).start()
        AppPrefs.setUserRootDomain("localhost:" + server.port)
        LocationIdResolver.session.start()
        LocationIdResolver.instance.reload()
        // Blocks setup until the reload started above has no pending updates left.
        runMainUntil { LocationIdResolver.session.pendingUpdates == null }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Builds a request for the location and request type, starts it, and runs the main looper
     * until the task is finished. The callers judge the result from isSuccess and from the
     * server's request count.
     */
    private fun load(locationId: String, requestId: String): WeatherLoadTask {
        val task = WeatherLoadTask(WeatherManager.createRequest(locationId, requestId))
        task.start()
        runMainUntil { task.isFinished }
        return task
    }

    @Test
    fun weatherLoadsIntoTheCacheAndASecondLoadIsServedFromIt() {
        val storage = WeatherManager.getWeatherStorage()
        val current = load("#home", "current")
        val forecast = load("#home", "forecast")
        assertTrue(current.isSuccess)
        assertTrue(forecast.isSuccess)
        // One download for each request type: current and forecast each reach the server once.
        assertEquals(2, server.requestCount.get())
        val record = checkNotNull(storage.findRecord(current.request, false))
        assertTrue(record.isWeatherLoaded && record.isUpdated())
        assertTrue(checkNotNull(storage.findRecord(forecast.request, false)).isWeatherLoaded)
        val request = current.request
        // The cache file is named from location, type and provider, and may be written after the
        // task finishes, so the test waits for it to exist with content.
        val file = File(WeatherManager.getWeatherDir(), WeatherStorage.buildKey(request.locationId, request.type, request.providerId))
        runMainUntil { file.exists() && file.length() > 0 }

        // A location change drops the records in memory; the next load reads this one from disk.
        LocationId.fireChange()
        assertNull(storage.findRecord(request, false))
        val again = load("#home", "current")
        assertTrue(again.isSuccess)
        // Still two, so the third load was read from the file on disk rather than downloaded.
        assertEquals(2, server.requestCount.get())
        val readBack = checkNotNull(storage.findRecord(request, false))
        assertEquals(record.getDownloadTime(), readBack.getDownloadTime())
        assertEquals(record.weather, readBack.weather)
    }

    @Test
    fun aBackgroundWorkFindsTheLoadPendingForItsRequest() {
        // The works (weather download, geo-location) check this before they download.
        val task = WeatherLoadTask(WeatherManager.createDownloadTask(NEW_YORK, "current", null))
        task.start()
        // True from start until the task finishes, and false after, as the next assert checks.
        assertTrue(WeatherManager.hasPendingTask(NEW_YORK, "current", task.request.providerId, true))
        runMainUntil { task.isFinished }
        assertFalse(WeatherManager.hasPendingTask(NEW_YORK, "current", task.request.providerId, true))
    }

    @Test
    fun aRecordPastItsLifetimeIsDownloadedAgain() {
        val first = load("gn:2643743", "current")
        val record = checkNotNull(WeatherManager.getWeatherStorage().findRecord(first.request, false))
        // Moves the download time back one second past the record's lifetime; for example, an
        // expireAgeSec of 600 takes 601000 ms off downloadGmt, so the record counts as expired.
        record.downloadGmt -= (record.expireAgeSec + 1) * 1000
        val requests = server.requestCount.get()
        assertTrue(load("gn:2643743", "current").isSuccess)
        assertEquals(requests + 1, server.requestCount.get())
        // The record held from the first load reads as updated again after the second download.
        assertTrue(record.isUpdated())
    }

    @Test
    fun serverErrorFinishesTheTaskWithAnError() {
        // Prague is one of the app's demo locations; the weather server has no data for it.
        val task = load("gn:3067696", "forecast")
        assertFalse(task.isSuccess)
        assertEquals("loadError", task.error?.errorId)
        val record = checkNotNull(WeatherManager.getWeatherStorage().findRecord(task.request, false))
        assertNotNull(record.error)
        // A failed load still leaves a record in storage that carries the error and is not marked
        // updated.
        assertFalse(record.isUpdated())
    }

    companion object {
        private const val NEW_YORK = "gn:5128581"
    }
}
