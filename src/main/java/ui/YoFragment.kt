package ui

import androidx.fragment.app.Fragment

/**
 * The base of the app's plain fragments. The host clears isLive in a test run.
 */
open class YoFragment : Fragment() {
    companion object {
        @JvmField
        var isLive = true
    }
}
