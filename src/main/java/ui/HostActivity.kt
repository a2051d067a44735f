package ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import rs.core.task.AsyncTaskAccess

/**
 * An activity that needs what a task loads (the model): its doCreate runs once the access task
 * has finished, and doDestroy runs on destroy only after doCreate has run.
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
     * The view with [id], typed as its callers use it (they look up views their layout has); null
     * when there is none.
     */
    override fun <T : View> findViewById(id: Int): T = uncheckedCast(super.findViewById<T>(id))

    @Suppress("UNCHECKED_CAST")
    private fun <T> uncheckedCast(view: View?): T = view as T

    protected open fun doCreate(savedInstanceState: Bundle?) {}

    protected open fun doDestroy() {}
}
