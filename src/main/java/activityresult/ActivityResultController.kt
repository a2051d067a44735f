package activityresult

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.core.event.EventListener
import rs.core.event.ObservableValue

/**
 * Starts activities for a result through the host activity and routes each result back: to the
 * listeners added for its request code, or, for activities opened with start(), to onResult.
 */
class ActivityResultController {
    /**
     * One activity result; args are what the caller of handleResult passed along.
     */
    open class Result(val requestCode: Int, val resultCode: Int, val data: Intent?, val args: Array<Any>) {
        val isOk: Boolean
            get() = resultCode == Activity.RESULT_OK
    }

    /**
     * The result as onResult and the request-code listeners hear it.
     */
    class ResultEvent(requestCode: Int, resultCode: Int, data: Intent?, args: Array<Any>) : Result(requestCode, resultCode, data, args)

    val onResult = ObservableValue<ResultEvent>()

    private val listeners = HashMap<Int, LinkedHashSet<EventListener<Any?>>>()

    fun addListener(requestCode: Int, listener: EventListener<Any?>) {
        listeners.getOrPut(requestCode) { LinkedHashSet() }.add(listener)
    }

    /**
     * Opens the activity; its result goes to onResult.
     */
    fun start(fragment: Fragment, intent: Intent) {
        startForResult(ONE_SHOT_REQUEST, fragment, intent)
    }

    fun startActivity(fragment: Fragment, intent: Intent) = start(fragment, intent)

    @Suppress("DEPRECATION")
    fun startForResult(requestCode: Int, fragment: Fragment, intent: Intent) {
        fragment.requireActivity().startActivityForResult(intent, requestCode)
    }

    /**
     * @return true if a listener for the code, or onResult for a one-shot start, took the result
     */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?, args: Array<Any>): Boolean {
        val result = ResultEvent(requestCode, resultCode, data, args)
        val codeListeners = listeners[requestCode]
        if (codeListeners != null && codeListeners.isNotEmpty()) {
            for (listener in codeListeners.toList()) {
                listener.onEvent(result)
            }
            return true
        }
        if (requestCode == ONE_SHOT_REQUEST) {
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
        const val ONE_SHOT_REQUEST = 1
    }
}
