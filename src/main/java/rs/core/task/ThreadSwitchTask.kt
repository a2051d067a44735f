/*
 * Runs work on another thread controller and mirrors its outcome on this task's own controller.
 * There are three forms: a `GlCallback` run on the target thread and then finished, a
 * `TaskBuilder` whose task is built there, or an existing `Task2` whose own controller becomes the
 * target controller. `doStart` posts `startTarget` to the target controller, which attaches four
 * listeners to the target task and starts it. Each listener hops back to this task's controller to
 * copy start, progress, error and finish. `doFinish` detaches those listeners on the target
 * controller, and `doCancel` posts a cancel of the target there.
 */
package rs.core.task

import app.core.GlCallback
import app.logging.AppLogger
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.thread.ThreadController
import rs.core.task.TaskBuilder
import text.util.CacheBuster

class ThreadSwitchTask : Task2 {

    private var enabled = true
    /**
     * Given by the constructor or built in `startTarget`; if a builder is present and this is
     * already set, `startTarget` throws.
     */
    private var target: Task2? = null
    private var targetThreadController: ThreadController? = null
    private var runnable: GlCallback? = null

    private var targetTaskBuilder: TaskBuilder? = null


    /**
     * Listeners are held as fields so the same instances passed to `addListener` can be passed to
     * `removeListener` in `detachListeners`.
     */
    private val startListener: (TaskEvent) -> Unit =
        { event ->
            onTargetStarted(this@ThreadSwitchTask, event)
        }


    // Forwards the target's progress to this task on its own thread
    private val progressListener: EventListener<Event> =

        object: EventListener<Event> {
            override fun onEvent(event: Event) {
                val e = event as TaskEvent
                // Once this task's thread is stopped, progress is dropped instead of posted.
                if(threadController.isStopped) return

                threadController.post {
                    // Progress arriving after this task has finished or been cancelled is ignored.
                    if(!isRunning) return@post
                    progress(e.done, e.total)
                }
            }
        }

    private val errorListener: (TaskEvent) -> Unit =
        { event ->
            onTargetError(this@ThreadSwitchTask, event)
        }

    private val finishListener: (TaskEvent) -> Unit =
        { event ->
            onTargetFinished(this@ThreadSwitchTask, event)
        }

    constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) : super() {
        this.targetThreadController = targetThreadController
        this.targetTaskBuilder = targetTaskBuilder
    }

    constructor(targetThreadController: ThreadController, runnable: GlCallback) : super() {
        this.targetThreadController = targetThreadController
        this.runnable = runnable
    }

    constructor(target: Task2) : super() {
        this.target = target
        // A null controller on the target fails construction with `IllegalStateException`.
        this.targetThreadController = target.threadController ?: throw IllegalStateException("targetThreadController is null")
    }

    constructor(target: Task2, name: String):this(target) {
        this.name = name
    }

    fun setEnabled(e: Boolean) {
        this.enabled = e
    }

    /**
     * Renames the setter on the JVM, since the property setter would otherwise clash with
     * `setEnabled(Boolean)`.
     */
    @set:JvmName("isEnabledValue")
    var isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    override fun doCancel() {
        // With no target (the runnable form, or a builder not yet built) there is nothing to
        // cancel.
        val f1 = target ?: return
        checkNotNull(targetThreadController).post { cancelTarget(f1) }
    }

    override fun doFinish(e: TaskEvent) {
        // Listeners are removed on the target controller, the same one `startTarget` added them
        // on.
        checkNotNull(targetThreadController).postNext { detachListeners(this) }

    }

    override fun doStart() {
        if(isFinished) {
            throw IllegalStateException("Already finished")
        }
        val t = targetThreadController
        if(t != null) {
            t.post { startTarget(this) }
        }
        else {
            AppLogger.addBoolean("running", isRunning)
            AppLogger.addBoolean("finished", isFinished)
            AppLogger.addString("name", name)
            throw IllegalStateException("targetThreadController is null")
        }
    }

    override fun toString(): String {
        val s = "ThreadSwitchTask"+", name=" + name
        return s + CacheBuster.indentText("\n\ttarget=" + this.target)
    }

    fun getTarget(): Task2? {
        return this.target
    }

    /**
     * Error listener of the re-published error event: a cancel answer clears this task's error,
     * and the answer is forwarded on the target's thread to the original event's own error
     * listener.
     */
    class ErrorEventListener(private val task: ThreadSwitchTask, private val target: Task2, private val event: TaskEvent) :
        TaskEvent.ErrorListener {

        override fun onError(cancelled: Boolean, failed: Boolean) {
            if(cancelled) {
                task.error = null
            }

            target.threadController.post { notifyListener(event, cancelled, failed) }

        }

        private fun notifyListener(e: TaskEvent, cancelled: Boolean, failed: Boolean) {
            // Throws if the original error event carried no error listener.
            val listener = checkNotNull(e.errorListener)
            listener.onError(cancelled, failed)
        }

    }

    /**
     * Finish action of the re-published event: it reads whether that event was cancelled, then on
     * the target's thread cancels (if so) and finishes the original event `e`.
     */
    class FinishRunnable(private val event: TaskEvent, private val target: Task2, private val e: TaskEvent ) :
        GlCallback {

        override fun run() {

            val cancelled = event.isCancelled
            target.threadController.post { runFinish(cancelled, e) }

        }

        private fun runFinish(cancelled: Boolean, e: TaskEvent) {
            if(cancelled) {
                e.cancel()
            }
            e.finish()
        }

    }

    private fun cancelTarget(target: Task2) {
        // A target that is not running is left as it is.
        if(!target.isRunning) return
        target.cancel()
    }

    private fun detachListeners(task: ThreadSwitchTask) {
        val f1 = task.target

        f1?.let {
            it.onStartSignal.removeListener(startListener)
            it.onProgressSignal.removeListener(progressListener)
            it.onErrorSignal.removeListener(errorListener)
            it.onFinishSignal.removeListener(finishListener)
        }
    }

    private fun onTargetFinished(task: ThreadSwitchTask, e: TaskEvent) {
        if(threadController.isStopped) return
        threadController.post {
            completeFromTarget(task)
        }
    }


    // Runs on the target thread: runs the runnable or builds, observes and starts the target task
    private fun startTarget(task: ThreadSwitchTask) {

        // If this task's thread is stopped, it cancels itself instead of starting the target.
        if(task.threadController.isStopped) {
            task.cancel()
            return
        }

        if(isCancelled) return

        val runnable = task.runnable
        if(runnable != null) {
            // The callback runs inline on the target thread; completion is then posted back, and
            // `finishIfRunning` ignores it if this task stopped running meanwhile.
            runnable.run()
            task.threadController.postNext {
                finishIfRunning(task)
            }
            return
        }

        val taskBuilder = task.targetTaskBuilder
        if(taskBuilder != null) {
            val t = task.target
            if(t != null) {
                throw IllegalStateException("target is not null")
            }
            task.target = taskBuilder.build()
        }

        // Reached only in the builder and `Task2` forms, where a target must exist by now.
        val f1 = task.target ?: throw NullPointerException("target is null")



        // An already finished target gets no listeners; its outcome is copied straight from its
        // state.
        if(f1.isFinished) {
            task.threadController.postNext { finishWithTarget(task, f1) }
            return
        }

        // Listeners are attached before `start` so the target's own start event is observed.
        f1.onStartSignal.addListener(startListener)
        f1.onProgressSignal.addListener(progressListener)
        f1.onErrorSignal.addListener(errorListener)
        f1.onFinishSignal.addListener(finishListener)


        // A target that is already running is only observed, not restarted.
        if(!f1.isRunning) {
            f1.start()
        }
    }

    private fun onTargetStarted(task: ThreadSwitchTask, e: TaskEvent) {
        if(threadController.isStopped) return
        // A target started elsewhere also starts this task, unless it has already finished.
        task.threadController.post { startIfNotRunning(task) }
    }

    private fun finishWithTarget(task: ThreadSwitchTask, localTarget: Task2) {
        if(!task.isRunning) return

        // Cancellation is checked before error and error before success, so a cancelled target
        // that also holds an error cancels this task.
        if(localTarget.isCancelled) {
            task.cancel()
            return
        }

        val error = localTarget.error
        if(error != null) {
            task.errorFinish(error)
            return
        }

        task.done()
    }

    private fun startIfNotRunning(task: ThreadSwitchTask) {
        if(task.isFinished) return
        if(!task.isRunning) {
            task.start()
        }
    }

    private fun completeFromTarget(task: ThreadSwitchTask) {
        if(!task.isRunning) return
        val f1 = task.target ?: throw IllegalStateException("Required value was null.")

        // Same precedence as `finishWithTarget`: cancelled, then error, then `done`.
        if(f1.isCancelled) {
            task.cancel()
            return
        }

        val error = f1.error
        if(error != null) {
            task.errorFinish(error)
            return
        }

        task.done()
    }

    private fun onTargetError(task: ThreadSwitchTask, e: TaskEvent) {
        if(threadController.isStopped) return


        // The original event's count is bumped on the target side before the hop back.
        e.count = e.count + 1
        threadController.post {
            publishError(task, e)
        }

    }

    // Re-publishes the target's error as this task's own error event
    private fun publishError(task: ThreadSwitchTask, e: TaskEvent) {
        // A new error event names this task as its target, and its finish action and error
        // listener route the handler's answer back to the original event `e`.
        val i0 = TaskEvent( TaskEvent.errorType())
        i0.target = task
        val f1 = checkNotNull(task.target)
        // This task takes the target's current error as its own before listeners see the event.
        task.error = f1.error

        task.errorEvent = i0
        i0.finishAction = FinishRunnable(i0, f1, e)
        i0.errorListener = ErrorEventListener(task, f1, e)

        task.onErrorSignal.dispatch(i0)

    }

    private fun finishIfRunning(task: ThreadSwitchTask) {
        if(!task.isRunning) {
            return
        }
        task.done()
    }

}

/**
 * A task that builds its target with [builder] on [thread] and runs it there.
 */
fun ThreadTask(thread: ThreadController, builder: () -> Task2?): ThreadSwitchTask = ThreadSwitchTask(thread, TaskBuilder(builder))
