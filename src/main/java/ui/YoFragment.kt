package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * The base of the app's plain fragments: a subclass makes its view in doCreateView and names
 * itself (fragmentName) for the logs. The host clears isLive in a test run.
 */
open class YoFragment : Fragment() {
    var fragmentName: String = javaClass.simpleName

    /**
     * The fragment handles Back itself; else its host decides what Back does.
     */
    open val isBackHandled: Boolean
        get() = false

    open fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        doCreateView(inflater, container, savedInstanceState)

    companion object {
        @JvmField
        var isLive = true
    }
}
