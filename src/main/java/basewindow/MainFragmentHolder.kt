package basewindow

import app.main.MainFragment
import java.lang.ref.WeakReference

/**
 * Keeps the last created main screen fragment for code that has no reference to it.
 */
object MainFragmentHolder {
    private var ref: WeakReference<MainFragment>? = null

    @JvmStatic
    fun attach(fragment: MainFragment) {
        ref = WeakReference(fragment)
    }

    @JvmStatic
    fun get(): MainFragment? = ref?.get()
}
