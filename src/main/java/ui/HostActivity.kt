package ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import rs.core.task.AsyncTaskAccess

/**
 * An activity that needs what a task loads (the model): its doCreate runs once the access task
 * has finished, and doDestroy runs on destroy only after doCreate has run. It shows one fragment
 * at a time in its content (showFragment, currentFragment).
 */
open class HostActivity(private val asyncAccess: AsyncTaskAccess) : AppCompatActivity() {
    private var created = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val task = asyncAccess.task
        task.onFinishSignal.add { _ ->
            if (!isDestroyed) {
                created = true
                doCreate(savedInstanceState)
            }
        }
        task.start()
    }

    override fun onDestroy() {
        if (created) {
            created = false
            doDestroy()
        }
        super.onDestroy()
    }

    /**
     * The fragment shown in the activity's content, if any.
     */
    open val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(android.R.id.content)

    /**
     * Shows [fragment] in the activity's content in place of the one there.
     */
    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNowAllowingStateLoss()
    }

    /**
     * The view with [id], typed as its callers use it (they look up views their layout has); null
     * when there is none.
     */
    override fun <T : View> findViewById(id: Int): T = uncheckedCast(super.findViewById<T>(id))

    @Suppress("UNCHECKED_CAST")
    private fun <T> uncheckedCast(view: View?): T = view as T

    protected open fun doCreate(savedInstanceState: Bundle?) {}

    protected open fun doDestroy() {}
}
