package rs.core.thread

import app.core.AppContext

/**
 * Coalesces invalidations: after invalidate() the callback runs once, posted to the thread
 * controller, however many times it was invalidated meanwhile.
 */
class Validator @JvmOverloads constructor(
    private val callback: () -> Unit,
    val name: String,
    private val threadController: ThreadController = AppContext.threadController,
) {
    private var isValid = true
    private var isDisposed = false

    fun invalidate() {
        if (!isValid || isDisposed) return
        isValid = false
        threadController.post { validate() }
    }

    /**
     * Drops a pending validation.
     */
    fun cancel() {
        isValid = true
    }

    /**
     * Invalidations after dispose are ignored.
     */
    fun dispose() {
        isDisposed = true
        isValid = true
    }

    private fun validate() {
        if (isValid) return
        isValid = true
        callback()
    }
}
