/*
 * Adapts the shared main-activity controller to a TV fragment. The fragment's open signal is
 * forwarded to onOpen until dispose removes it, and permission requests and the gallery go through
 * the fragment.
 */
package ui

import android.view.View
import app.startup.MainActivity2
import dj.StoreLauncher
import app.tasks.Host
import yo.tv.TvFragment
import app.storage.PermissionResultCallback

class TvController(fragment: TvFragment, androidView: View) : MainActivity2(
    fragment.requireActivity(),
    androidView, "tvApp"
) {
    /**
     * Kept as a field so the same lambda instance can be removed from openSignal in dispose.
     */
    private val openCallback: () -> Unit = { runCallback() }

    init {
        setFragment(fragment)
        fragment.openSignal.add(openCallback)
    }

    private fun runCallback() {
        onOpen.dispatch()
    }

    override fun requestPermissions(
        permissions: kotlin.Array<String?>,
        callback: PermissionResultCallback
    ) {
        val tvFragment = getFragment() as TvFragment
        tvFragment.requestPermissions(permissions, callback)
    }

    /**
     * The gallery opens in its no-location mode when the location manager has no selected id.
     */
    override fun openGallery() {
        val fragment = getFragment() as TvFragment
        val gallery = fragment.gallery
        if (Host.instance.model.locationManager.selectedId == null) {
            gallery.showWithoutLocation()
        } else {
            gallery.show()
        }
    }

    override fun dispose() {
        val fragment = getFragment() as TvFragment
        fragment.openSignal.remove(openCallback)
        super.dispose()
    }

    override fun openStore(option: Int) {
        val activity = getFragment().requireActivity()
        StoreLauncher.open(activity)
    }
}
