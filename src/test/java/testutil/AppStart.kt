package testutil

import android.content.Intent
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import yo.activity.MainActivity
import yo.app.R
import yo.core.options.AppPrefs
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationSearchFragment

/**
 * The app started through the launcher activity with the stand-in servers (the device at Paris,
 * this machine's IP placed in Edinburgh). On a [firstStart] the location permission is not yet
 * granted and the location onboarding not yet seen; else both are.
 */
abstract class AppStart(private val firstStart: Boolean) : AppTest(permitted = !firstStart) {
    lateinit var activity: MainActivity

    @Before
    fun markOnboardingSeen() {
        if (!firstStart) AppPrefs.setLocationOnboardingSeen(true)
    }

    fun start() {
        val app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
    }

    fun runUntilMainScreen() {
        device.runUntil { activity.mainFragment?.isAppReady() == true }
    }

    /** Opens the location search over the main screen. */
    fun openSearch(): LocationSearchFragment {
        val main = activity.mainFragment!!
        main.openLocationSearch()
        val search = { main.childFragmentManager.findFragmentById(R.id.location_search_fragment) as LocationSearchFragment? }
        device.runUntil { search()?.isResumed == true }
        return search()!!
    }

    val selectedLocationId: String?
        get() = YoModel.locationManager.resolveId(activity.mainFragment!!.win.getSceneState().location.getSelectedId())

    /**
     * The app's clock (Host sets it from the time options as it loads) at noon on the 15th of [month] last year (a day
     * the forecast does not cover), until the village's season is [season].
     */
    fun setNoonOf(month: Int, season: String) {
        val noon = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).minusYears(1).withMonth(month).withDayOfMonth(15).withHour(12)
        t5.Clock.setTimeOffset(noon.toInstant().toEpochMilli() - System.currentTimeMillis())
        val village = activity.mainFragment!!.win.glView.landscapeHost.landscape
        var read: String? = null
        device.runUntil { village.renderer.runOnGlThread { read = village.context.season.value }; read == season }
    }
}
