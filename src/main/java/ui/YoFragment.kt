package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * The base of the app's plain fragments. The host clears isLive in a test run.
 */
open class YoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        doCreateView(inflater, container, savedInstanceState)

    /** Makes the fragment's view (onCreateView). */
    open fun doCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? = null

    companion object {
        @JvmField
        var isLive = true
    }
}
