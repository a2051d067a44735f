package activityresult

import androidx.fragment.app.Fragment

/**
 * A fragment hosted over the main screen that may take the back press first.
 */
open class HostedFragment : Fragment() {
    /**
     * @return true if the press is handled
     */
    open fun handleBackPressed(): Boolean = false
}
