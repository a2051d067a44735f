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
import server.WeatherServer
import testutil.runMainUntil
import time.TimeUtil
import yo.core.options.AppPrefs
import java.io.File
import java.net.InetSocketAddress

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
        http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        WeatherServer(File("stubs/server/weather.csv"), http)
        http.start()
        AppPrefs.setUserRootDomain("localhost:" + http.address.port)
        LocationIdResolver.session.start()
        LocationIdResolver.instance.reload()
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

        assertEquals(8, forecast.getIntervals().size)
        val now = TimeUtil.now()
        val interval = checkNotNull(forecast.getIntervalAt(now))
        assertTrue(interval.start <= now && now < interval.end)
        assertFalse(forecast.getProviderOf(now).isNaN())
        controller.dispose()
    }
}
