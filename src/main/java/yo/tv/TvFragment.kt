package yo.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.storage.PermissionResultCallback
import permissionui.PermissionUiController
import rs.core.event.Signal
import ui.TvController

/**
 * The TV screen's village: the "tvApp" window (TvController) over the fragment's view, made and
 * preloaded as the main screen makes its window, at the location the activity's intent names.
 * openSignal goes out each time the screen opens (starts).
 */
class TvFragment : Fragment() {
    val openSignal = Signal()
    lateinit var win: TvController
    val gallery = Gallery()
    private val permissionUiController = PermissionUiController(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = RelativeLayout(requireContext())
        win = TvController(this, layout)
        win.attachTo(layout)
        win.handleIntent(requireActivity().intent)
        win.create()
        checkNotNull(win.loadTask()).start()
        return layout
    }

    override fun onStart() {
        super.onStart()
        win.start()
        openSignal.dispatch()
    }

    override fun onResume() {
        super.onResume()
        win.resume()
    }

    override fun onPause() {
        win.pause()
        super.onPause()
    }

    override fun onStop() {
        win.stop()
        super.onStop()
    }

    override fun onDestroyView() {
        win.dispose()
        super.onDestroyView()
    }

    fun requestPermissions(permissions: Array<String?>, callback: PermissionResultCallback) {
        permissionUiController.requestPermissions(1, permissions, callback)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (permissionUiController.isOwnRequest(requestCode)) {
            permissionUiController.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The landscapes to choose from: the window's landscape organizer.
     */
    inner class Gallery {
        fun show() = win.openLandscapeOrganizer()

        /** With no location selected there are no landscapes near it to list. */
        fun showWithoutLocation() = win.openLandscapeOrganizer()
    }
}
