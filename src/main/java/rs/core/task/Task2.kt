/*
 * Lifecycle state lives in isRunning, isFinished, isCancelled, error and errorEvent, and the
 * public methods check these before acting. start() clears the last error, then runs doStart. A
 * subclass then calls done() or errorFinish(). errorFinish builds an error event whose release or
 * answer leads to finish, cancel or doRetry. finish() runs doFinish, onFinishCallback,
 * onFinishSignal and doAfterFinish in that order. A finished task cannot be started again; only
 * the retry attached to an error finish event can rerun it, through restart().
 */
package rs.core.task

import app.core.AppContext
import app.core.DebugFlags
import app.core.GlCallback
import rs.core.RsError
import rs.core.event.ObservableValue
import rs.core.thread.ThreadController
import java.util.concurrent.atomic.AtomicInteger

/**
 * A unit of work on a thread controller. start() runs doStart; the task ends with done(),
 * errorFinish() or cancel(), and the finish is announced by onFinishCallback and onFinishSignal.
 * An error is first dispatched on onErrorSignal; a listener may hold the event and answer it
 * through its callback (try again) or release it (finish with the error).
 */
open class Task2 {
    /**
     * The shared counter starts at 0, so the first task gets uin 1.
     */
    val uin: Int = nextUin.incrementAndGet()
    @get:JvmName("nameValue") @set:JvmName("nameValue")
    var name: String? = null
    var threadController: ThreadController = AppContext.threadController
    var parent: Task2? = null
    val children: MutableList<Task2> = ArrayList()
    @get:JvmName("errorValue")
    var error: RsError? = null
    /**
     * The pending error event; onErrorReleased and onErrorAnswered ignore any other event, so an
     * answer to an older error does nothing.
     */
    var errorEvent: TaskEvent? = null
    @set:JvmName("isCancellableValue")
    var isCancellable = true
    var userCanCancel: Boolean
        get() = isCancellable
        set(value) { isCancellable = value }
    var onFinishCallback: FinishCallback? = null

    /**
     * onFinishCallback as a function.
     */
    @set:JvmName("onFinishCallbackFunValue")
    var onFinishCallbackFun: ((TaskEvent) -> Unit)?
        get() = onFinishCallback?.let { it::onFinish }
        set(value) { onFinishCallback = value?.let { FinishCallback(it) } }

    @get:JvmName("isRunningValue")
    var isRunning = false
        private set
    @get:JvmName("isFinishedValue")
    var isFinished = false
        protected set
    @get:JvmName("isCancelledValue")
    var isCancelled = false
        private set
    var isDisposed = false
        private set
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    /**
     * Stays NaN until progress() is first called.
     */
    var units = Float.NaN
        private set
    var totalUnits = 0
        private set

    var label: String? = null
        set(value) {
            if (field == value) return
            field = value
            onLabelChangeSignal.dispatch(createEvent("labelChange"))
        }

    val onStartSignal = ObservableValue<TaskEvent>()
    val onProgressSignal = ObservableValue<TaskEvent>()
    val onLabelChangeSignal = ObservableValue<TaskEvent>()
    val onErrorSignal = ObservableValue<TaskEvent>()
    val onFinishSignal = ObservableValue<TaskEvent>()

    @get:JvmName("userCanRetryAfterErrorValue") @set:JvmName("userCanRetryAfterErrorValue")
    var userCanRetryAfterError = false
    /**
     * Filled only when DebugFlags.isDebug is set.
     */
    private var constructionStack: String? = if (DebugFlags.isDebug) Throwable().stackTraceToString() else null

    fun interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    fun interface OnFinishListener : FinishCallback

    fun interface OnFinishCallback : FinishCallback

    fun interface Callback : FinishCallback

    fun interface Listener : FinishCallback

    fun interface FinishListener : FinishCallback

    fun getName(): String? = name

    fun setName(value: String?) {
        name = value
    }

    fun getError(): RsError? = error

    fun isRunning(): Boolean = isRunning

    fun isFinished(): Boolean = isFinished

    fun isCancelled(): Boolean = isCancelled

    fun isSuccess(): Boolean = isSuccess

    fun setCancellable(value: Boolean) {
        isCancellable = value
    }

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallbackFun = callback
    }

    open fun start() {
        check(!isRunning) { "Task is running already, $this" }
        // Only restart() clears isFinished before calling start.
        check(!isFinished) { "Task is finished already, $this" }
        isRunning = true
        // Clearing these keeps errorFinish from treating an error from the previous run as already
        // announced.
        error = null
        errorEvent = null
        onStartSignal.dispatch(createEvent("start"))
        doStart()
    }

    open fun done() {
        if (isRunning) finish()
    }

    /**
     * An error this task has already announced finishes it at once.
     */
    open fun errorFinish(error: RsError) {
        // Ignored once the task is no longer running, for example after cancel().
        if (!isRunning) return
        // A second errorFinish with the same error instance while its event is pending finishes at
        // once instead of dispatching again.
        if (this.error === error && errorEvent != null) {
            finish()
            return
        }
        this.error = error
        val event = createEvent(TaskEvent.errorType())
        errorEvent = event
        // TaskEvent runs onRelease when its last hold is released, or in onDispatched when no
        // listener holds it.
        event.onRelease = GlCallback { onErrorReleased(event) }
        event.callback = TaskEvent.Callback { cleared, manual -> onErrorAnswered(event, cleared, manual) }
        onErrorSignal.dispatch(event)
    }

    fun errorFinishThreadSafe(error: RsError) {
        // Runs now when on the controller's thread, otherwise posts.
        threadController.execute { errorFinish(error) }
    }

    private fun onErrorReleased(event: TaskEvent) {
        if (errorEvent !== event || !isRunning) return
        // A holder that marked the event cancelled turns the error into a cancellation.
        if (event.isCancelled) cancel() else finish()
    }

    private fun onErrorAnswered(event: TaskEvent, cleared: Boolean, manual: Boolean) {
        if (errorEvent !== event || !isRunning) return
        if (cleared) {
            // The task stays running with no error, and doRetry decides how to try again.
            error = null
            errorEvent = null
            doRetry(manual)
        } else {
            finish()
        }
    }

    fun cancel() {
        // A task never started is marked cancelled and finished without doCancel.
        if (isFinished) return
        isCancelled = true
        if (isRunning) doCancel()
        finish()
    }

    /**
     * For example, progress(3, 10) sets units to 3.0 and dispatches done 3, total 10.
     */
    open fun progress(current: Int, total: Int) {
        units = current.toFloat()
        totalUnits = total
        val event = createEvent("progress")
        event.done = current
        event.total = total
        onProgressSignal.dispatch(event)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        doDispose()
    }

    fun addChild(task: Task2) {
        // The task is not removed from an earlier parent's children.
        children.add(task)
        task.parent = this
    }

    fun removeChild(task: Task2) {
        children.remove(task)
        // The parent link is cleared only when it points here.
        if (task.parent === this) task.parent = null
    }

    fun isNeed(): Boolean = isRunning

    /** Whether the task has work to do (doNeed). */
    fun getNeed(): Boolean = doNeed()

    fun getUserCanRetryAfterError(): Boolean = userCanRetryAfterError

    fun setUserCanRetryAfterError(value: Boolean) {
        userCanRetryAfterError = value
    }

    fun getConstructionStack(): String? = constructionStack

    fun setConstructionStack(stack: String?) {
        constructionStack = stack
    }

    private fun finish() {
        // Keeps finish to one run per start.
        if (isFinished) return
        isRunning = false
        isFinished = true
        val event = createEvent("finish")
        // retry(true, …) restarts the task; retry(false, …) does nothing.
        if (error != null) event.retry = TaskEvent.RetryCallback { cleared, _ -> if (cleared) restart() }
        // doFinish runs first so subclass cleanup happens before any observer hears of the finish.
        doFinish(event)
        onFinishCallback?.onFinish(event)
        onFinishSignal.dispatch(event)
        // Runs last and may clear isFinished, as WaitScreenTask does.
        doAfterFinish()
    }

    /**
     * A task that finished with an error runs again from its start.
     */
    private fun restart() {
        // Refused after a cancel or dispose, or once the task is no longer finished with an error.
        if (!isFinished || error == null || isCancelled || isDisposed) return
        // Clears the finished flag so start()'s check passes; start then clears the error.
        isFinished = false
        start()
    }

    private fun createEvent(type: String): TaskEvent {
        val event = TaskEvent(type)
        event.target = this
        return event
    }

    protected open fun doStart() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    protected open fun doAfterFinish() {
    }

    protected open fun doCancel() {
    }

    protected open fun doRetry(manual: Boolean) {
    }

    protected open fun doDispose() {
    }

    /**
     * By default a task has work while it runs.
     */
    protected open fun doNeed(): Boolean = isNeed()

    override fun toString(): String = javaClass.simpleName + ", name=" + name

    companion object {
        private val nextUin = AtomicInteger()

        /**
         * A task that is not there yet counts as finished.
         */
        @JvmStatic
        fun isFinished(task: Task2?): Boolean = task?.isFinished ?: true
    }
}
