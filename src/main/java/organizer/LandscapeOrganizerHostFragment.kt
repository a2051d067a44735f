package organizer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.LandscapeViewModelFactory
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer opened on one landscape (LandscapeOrganizerFragment.open), on its host's
 * back stack. The landscape chosen there is the result of the host's request: RESULT_OK with the
 * landscape's uri as data, and "param_landscape_updated" when it is not the one opened.
 */
class LandscapeOrganizerHostFragment : LandscapeOrganizerFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val model = ViewModelProvider(this, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        model.resultCallback = { deliver(it) }
    }

    @Suppress("DEPRECATION")
    private fun deliver(result: LandscapeOrganizerResult) {
        val landscapeId = result.selectedLandscapeId ?: return
        val openedId = requireArguments().getString(LandscapeOrganizerViewModel.SELECTED_LANDSCAPE_ID)
        val data = Intent().setData(Uri.parse(landscapeId))
        data.putExtra("param_landscape_updated", landscapeId != openedId)
        val requestCode = requireArguments().getInt(ARG_REQUEST_CODE)
        val host = requireParentFragment()
        parentFragmentManager.popBackStack()
        host.onActivityResult(requestCode, Activity.RESULT_OK, data)
    }

    companion object {
        const val ARG_REQUEST_CODE = "requestCode"
    }
}
