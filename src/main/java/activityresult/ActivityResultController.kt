package activityresult

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.core.event.EventListener
import rs.core.event.ObservableValue

/**
 * Starts activities for a result from a fragment and hands the results on: to the listeners
 * registered for the request code, and, for activities opened with [start], to [onResult].
 * The host fragment passes its onActivityResult calls to [handleResult].
 */
class ActivityResultController {
    /**
     * One activity result; [args] are the host's extra values (args[0]: whether the result comes
     * after a native window was really shown).
     */
    class Result(val requestCode: Int, val resultCode: Int, val data: Intent?, val args: Array<Any>) {
        val isOk: Boolean
            get() = resultCode == Activity.RESULT_OK
    }

    val onResult = ObservableValue<Result>()
    private val listeners = HashMap<Int, LinkedHashSet<EventListener<in Result>>>()

    fun addListener(requestCode: Int, listener: EventListener<in Result>) {
        listeners.getOrPut(requestCode) { LinkedHashSet() }.add(listener)
    }

    /**
     * Opens [intent]; its result goes to [onResult].
     */
    fun start(fragment: Fragment, intent: Intent) {
        startForResult(START_REQUEST_CODE, fragment, intent)
    }

    @Suppress("DEPRECATION")
    fun startForResult(requestCode: Int, fragment: Fragment, intent: Intent) {
        fragment.startActivityForResult(intent, requestCode)
    }

    /**
     * @return true when a listener took the result
     */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?, args: Array<Any>): Boolean {
        val result = Result(requestCode, resultCode, data, args)
        val codeListeners = listeners[requestCode]
        if (!codeListeners.isNullOrEmpty()) {
            for (listener in codeListeners.toList()) {
                listener.onEvent(result)
            }
            return true
        }
        if (requestCode == START_REQUEST_CODE) {
            onResult.dispatch(result)
            return true
        }
        return false
    }

    fun dispose() {
        listeners.clear()
        onResult.removeAll()
    }

    companion object {
        /** The request code of [start]; the codes the app registers listeners for are 18-26. */
        const val START_REQUEST_CODE = 27
    }
}
