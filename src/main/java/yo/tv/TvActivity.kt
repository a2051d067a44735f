package yo.tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.core.GlCallback
import app.tasks.Host
import ui.LocationInfoLoadFragment
import yo.app.R

/**
 * The TV launcher's screen. Once the model has loaded, the location to show (the intent's
 * "locationId", else the selected one) loads under LocationInfoLoadFragment, which shows a network
 * error with Retry on failure; then TvFragment opens the village at it.
 */
class TvActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity)
        // A recreated activity keeps its village; a location load that the recreation cut short (the
        // load fragment finishes when the activity stops) starts again.
        if (savedInstanceState != null && supportFragmentManager.findFragmentById(R.id.tv_fragment) is TvFragment) return
        Host.loadModel(GlCallback { if (!isDestroyed) loadLocation() })
    }

    private fun loadLocation() {
        val locationManager = Host.locationManager
        val fragment = LocationInfoLoadFragment()
        fragment.locationId = intent.getStringExtra("locationId") ?: locationManager.resolveId(locationManager.selectedId)
        fragment.title = getString(R.string.app_name)
        // Without the location's info (the screen was left while it loaded) there is no village.
        fragment.eventBus.add { if (fragment.locationInfo != null) showVillage() }
        supportFragmentManager.beginTransaction().add(R.id.tv_fragment, fragment).commitAllowingStateLoss()
    }

    private fun showVillage() {
        supportFragmentManager.beginTransaction().add(R.id.tv_fragment, TvFragment()).commitAllowingStateLoss()
    }
}
