/*
 * Runs the location and forecast path against local HTTP servers from startStandInServers. Setup
 * starts the session, reloads the resolver and waits for its pending updates to clear. The test
 * then selects a location and waits for the forecast's intervals, and tearDown stops the HTTP
 * server after each test.
 */
package app.forecast

import app.core.AppContext
import app.core.LocationIdResolver
import app.location.LocationController
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.runMainUntil
import testutil.startStandInServers
import time.TimeUtil

/**
 * A location controller's forecast: selecting a location downloads its forecast from the weather
 * server (the stand-in) and the intervals come out of the cache record.
 */
@RunWith(RobolectricTestRunner::class)
class ForecastWeatherTest {
    private lateinit var http: HttpServer

    @Before
    fun setUp() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        http = startStandInServers()
        LocationIdResolver.session.start()
        LocationIdResolver.instance.reload()
        // Waiting until pendingUpdates is null means the reload has finished before the test uses
        // the session.
        runMainUntil { LocationIdResolver.session.pendingUpdates == null }
    }

    @After
    fun tearDown() {
        http.stop(0)
    }

    @Test
    fun aSelectedLocationsForecastIsDownloadedAndRead() {
        val controller = LocationController(LocationIdResolver.session, "app")
        val forecast = controller.locationNotifier.forecast
        controller.locationNotifier.momentWatcher.setUpdatesEnabled(true)
        assertFalse(forecast.hasIntervals())
        controller.selectLocation("gn:2643743") {}
        runMainUntil { forecast.hasIntervals() }

        // The downloaded record yields eight intervals. The one found at now must contain it, with
        // the start inclusive and the end exclusive, and the provider value at now must not be
        // NaN.
        assertEquals(8, forecast.getIntervals().size)
        val now = TimeUtil.now()
        val interval = checkNotNull(forecast.getIntervalAt(now))
        assertTrue(interval.start <= now && now < interval.end)
        assertFalse(forecast.getProviderOf(now).isNaN())
        controller.dispose()
    }
}
