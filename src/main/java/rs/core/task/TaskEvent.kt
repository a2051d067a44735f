package rs.core.task

import app.core.GlCallback
import rs.core.event.Event

/**
 * An event of a task. An error event may be held by its listeners (holdCount); when the last
 * hold is released, onRelease runs. callback carries the answer to the error: cleared asks the
 * task to try again.
 */
class TaskEvent(type: String) : Event(type) {
    var holdCount = 0
    var onRelease: GlCallback? = null
    var callback: Callback? = null
    var count: Int
        get() = holdCount
        set(value) { holdCount = value }
    var finishAction: GlCallback?
        get() = onRelease
        set(value) { onRelease = value }
    var errorListener: Callback?
        get() = callback
        set(value) { callback = value }
    val handle: Handle?
        get() = callback
    var done = 0
    var total = 0
    var isCancelled = false
        private set
    private var handled = false

    @get:JvmName("taskValue")
    val task: Task2
        get() = target as Task2

    fun task(): Task2 = task

    fun getTask(): Task2 = task

    interface Handle {
        fun complete(cleared: Boolean, manual: Boolean)
    }

    fun interface Callback : Handle {
        fun onResult(cleared: Boolean, manual: Boolean)

        fun onError(cleared: Boolean, manual: Boolean) = onResult(cleared, manual)

        override fun complete(cleared: Boolean, manual: Boolean) = onResult(cleared, manual)
    }

    /**
     * A callback written as onError.
     */
    fun interface ErrorListener : Callback {
        override fun onError(cleared: Boolean, manual: Boolean)

        override fun onResult(cleared: Boolean, manual: Boolean) = onError(cleared, manual)
    }

    /**
     * On the finish event of a task that ended with an error: retry(true, ...) runs the task again.
     */
    fun interface RetryCallback {
        fun retry(cleared: Boolean, manual: Boolean)
    }

    var retry: RetryCallback? = null

    fun retryCallback(): RetryCallback? = retry

    /**
     * Holds the event so the task waits for an answer through callback, or for release.
     */
    fun consume() {
        holdCount++
    }

    fun finish() = release()

    fun release() {
        holdCount--
        if (holdCount <= 0) {
            holdCount = 0
            onRelease?.run()
        }
    }

    override fun onDispatched() {
        if (holdCount == 0) {
            onRelease?.run()
        }
    }

    fun cancel() {
        isCancelled = true
    }

    fun markHandled() {
        handled = true
    }

    fun isHandled(): Boolean = handled

    companion object {
        fun errorType(): String = "error"
    }
}
