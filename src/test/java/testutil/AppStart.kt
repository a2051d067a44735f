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
}
