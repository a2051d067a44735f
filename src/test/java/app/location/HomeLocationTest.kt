/*
 * Checks the two ways a first home location is found: IP detection, or a location from the device.
 * Each is resolved to a place by the local HTTP servers started in setUp. The tests work on the
 * shared LocationIdResolver.session. setUp starts it, reloads the resolver, and waits until its
 * pending load is gone. tearDown clears the fixed home and the IP info and stops the servers. The
 * device test connects a LocationService to the manager's geoWatcher. It injects a location
 * through Robolectric's shadow of the Android location manager and waits for LocationRequestTask
 * to resolve it.
 */
package app.location

import android.Manifest
import android.content.Context
import android.location.Location
import app.core.AppContext
import app.core.LocationIdResolver
import com.sun.net.httpserver.HttpServer
import geo.LocationService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.runMainUntil
import testutil.startStandInServers
import android.location.LocationManager as AndroidLocationManager

/**
 * The first home: found from the IP location, or from the device's location, each resolved to a
 * place by the location server (the stand-ins in stubs/server on one local port).
 */
@RunWith(RobolectricTestRunner::class)
class HomeLocationTest {
    private lateinit var http: HttpServer
    /**
     * A getter, so each use reads whatever manager the resolver currently holds.
     */
    private val manager: LocationManager
        get() = LocationIdResolver.session

    @Before
    fun setUp() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        http = startStandInServers()
        manager.start()
        LocationIdResolver.instance.reload()
        // pendingUpdates becomes null once the load has run, so each test starts from a loaded
        // manager.
        runMainUntil { manager.pendingUpdates == null }
    }

    /** The session outlives the test: it gets the default home back for the other tests. */
    @After
    fun tearDown() {
        manager.setFixedHomeId2(null)
        manager.setIpLocationInfo(null)
        http.stop(0)
    }

    @Test
    fun theIpLocationBecomesTheHome() {
        val task = manager.startIpDetect()
        // The detecting flag is already true right after startIpDetect returns, before the task
        // finishes.
        assertTrue(manager.getIpDetecting())
        runMainUntil { task.isFinished }
        assertTrue(task.isSuccess)
        val info = checkNotNull(task.locationInfo)
        assertEquals("gn:2650225", info.id)
        assertEquals("Edinburgh", info.name)
        // The resolved info is the same object that LocationId's lookup returns for that id.
        assertSame(info, LocationId.findInfo("gn:2650225"))
        assertEquals("gn:2650225", manager.ipLocationInfo?.getLocationId())

        // Applying the info makes it the fixed home, so the "#home" alias resolves to its id.
        manager.applyHomeInfo(info)
        assertTrue(manager.hasFixedHome())
        assertEquals("gn:2650225", manager.resolveId("#home"))
    }

    @Test
    fun theDevicesLocationIsResolvedToThePlaceNearest() {
        val app = RuntimeEnvironment.getApplication()
        // Grants fine-location permission to the Robolectric application before the service is
        // created and started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = LocationService(app)
        manager.geoWatcher.setLocationService(service)
        manager.geoWatcher.startLocationService()
        val task = LocationRequestTask(manager.geoWatcher)
        task.start()
        // Starting the request task turns on monitoring.
        assertTrue(service.isMonitoring())

        val fix = Location(AndroidLocationManager.GPS_PROVIDER)
        fix.latitude = 48.86
        fix.longitude = 2.34
        fix.time = System.currentTimeMillis()
        val android = app.getSystemService(Context.LOCATION_SERVICE) as AndroidLocationManager
        // The shadow delivers this location to listeners registered with the Android location
        // manager, which completes the task on the main loop.
        shadowOf(android).simulateLocation(fix)
        runMainUntil { task.isFinished }
        assertTrue(task.isSuccess)
        assertEquals("gn:2988507", checkNotNull(task.locationInfo).id)
        assertEquals("gn:2988507", manager.geoProvider.locationId)
        // Monitoring has stopped once the request has finished.
        assertTrue(!service.isMonitoring())
    }
}
