package yo.location.ui.mp.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import rs.core.event.Signal

/**
 * The location search panel over the main screen. It tells its host when it opens and closes;
 * back closes it.
 */
class LocationSearchFragment : androidx.fragment.app.Fragment() {
    val onRecreate = Signal()

    private var viewModel: LocationSearchViewModel? = null

    fun viewModel(): LocationSearchViewModel {
        return viewModel ?: LocationSearchViewModel(requireArguments().getBoolean(ARG_INITIAL_HOME)).also { viewModel = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FrameLayout(requireContext())
    }

    override fun onStart() {
        super.onStart()
        viewModel().onOpened.dispatch()
    }

    override fun onStop() {
        viewModel().onClosed.dispatch()
        super.onStop()
    }

    fun handleBackPressed(): Boolean {
        viewModel().onHide.dispatch(true)
        return true
    }

    companion object {
        private const val ARG_INITIAL_HOME = "initialHome"
        private const val ARG_FOR_RESULT = "forResult"

        @JvmStatic
        fun create(isInitialHome: Boolean, forResult: Boolean): LocationSearchFragment {
            val fragment = LocationSearchFragment()
            val args = Bundle()
            args.putBoolean(ARG_INITIAL_HOME, isInitialHome)
            args.putBoolean(ARG_FOR_RESULT, forResult)
            fragment.arguments = args
            return fragment
        }

        /**
         * The location properties screen's result extras.
         */
        @JvmStatic
        fun readPropertiesResult(extras: Bundle): Bundle = extras
    }
}
