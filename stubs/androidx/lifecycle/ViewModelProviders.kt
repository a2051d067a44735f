// Stand-in for androidx.lifecycle.ViewModelProviders (lifecycle-extensions, not served from Maven
// Central): hands on to ViewModelProvider, which replaced it.
package androidx.lifecycle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object ViewModelProviders {
    @JvmStatic
    fun of(activity: FragmentActivity): ViewModelProvider = ViewModelProvider(activity)

    @JvmStatic
    fun of(fragment: Fragment): ViewModelProvider = ViewModelProvider(fragment)
}
