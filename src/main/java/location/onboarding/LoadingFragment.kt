/*
 * Loading screen shown while onboarding waits for a location lookup. It only inflates a layout and
 * leaves back presses to the controller, which then either continues with the IP location or
 * finishes.
 */
package location.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ui.YoFragment
import yo.app.R

class LoadingFragment : YoFragment() {
    init {
        fragmentName = "LoadingFragment"
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.loading_fragment, container, false)
        return view
    }

    override val isBackHandled: Boolean
        get() {
            return false
        }
}
