package yo.lib.mp.window.edit

import rs.core.RsError
import rs.core.event.ObservableValue
import rs.core.thread.ThreadController

/**
 * A step of the landscape editor, run by its [EditLandscapeController] host: start() runs it until
 * it finishes by itself (done(), or finish(error)) or the host cancels it; [onFinish] tells the
 * host, with the error if any.
 */
abstract class Page {
    private var host: EditLandscapeController? = null
    val onFinish = ObservableValue<RsError?>(null)
    var isRunning = false
        private set

    /** The page shows the editor's title bar. */
    open val showTitle = true
    open val showUpButton = true
    open val isNextButtonRequired = true

    fun setHost(value: EditLandscapeController) {
        host = value
    }

    fun getHost(): EditLandscapeController = checkNotNull(host) { "Page has no host" }

    fun getGlThreadController(): ThreadController = getHost().win.glThreadController

    fun start() {
        check(!isRunning) { "Page is running already, $this" }
        isRunning = true
        doStart()
    }

    fun cancel() {
        if (!isRunning) return
        isRunning = false
        doFinish()
    }

    protected fun done() {
        finish(null)
    }

    protected fun finish(error: RsError?) {
        if (!isRunning) return
        isRunning = false
        doFinish()
        onFinish.dispatch(error)
    }

    protected open fun doStart() {
    }

    protected open fun doFinish() {
    }

    override fun toString(): String = javaClass.simpleName
}
