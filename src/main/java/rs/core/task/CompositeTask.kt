/*
 * Runs a set of child tasks as one task. Children added from any thread are recorded on this
 * task's thread and placed either in a pool of active children or in a waiting queue, then started
 * and watched through their signals until they finish. Parallel children enter the pool at once,
 * while successive children wait in the queue until the pool is empty, so each runs alone and in
 * order. Finish, progress, label and error events from children are re-posted to this task's
 * thread, where progress is summed, the label picked and an unskipped child error or cancellation
 * fails the whole task. When pool and queue are both empty the task calls done().
 */
package rs.core.task

import app.core.AppContext
import app.core.DebugFlags
import app.locale.ErrorMessages
import app.logging.AppLogger
import rs.core.RsError
import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue
import rs.core.info
import rs.core.severe
import text.util.CacheBuster

open class CompositeTask : Task2() {
    /**
     * Snapshot of the pool made in doStart and drained one child per scheduler turn by
     * runStartQueue; null until the first start.
     */
    private var startQueue: MutableList<Task2>? = null
    /**
     * Children seen running, either at doStart or through their start signal; updateProgress sums
     * only these, finished ones included, until doAfterFinish clears the list.
     */
    private val trackedTasks: MutableList<Task2> = ArrayList<Task2>()
    /**
     * Active children; listeners are attached while a child is in here. Cancel and failed finish
     * swap in a fresh list before cancelling, so the old children are iterated from a list nothing
     * else changes.
     */
    private var pool: MutableList<Task2> = ArrayList<Task2>()
    /**
     * Successive children waiting for the pool to become empty; startNextQueued takes them from
     * the front.
     */
    private var queue: MutableList<Task2> = ArrayList<Task2>()
    /**
     * Fires a TaskStartedEvent for each child that startChild leaves running.
     */
    private val onNewTaskSignal = ObservableValue()
    /**
     * Per-child settings keyed by the child's uin: KEY_MODE always, KEY_SKIP_ERROR only when set
     * (its presence is what counts). Entries go away on finish or remove, and finishChild throws
     * if one is missing.
     */
    private val taskDataMap = HashMap<Int, HashMap<String, String>>()
    /**
     * Held in a field so the same function instance is posted on every turn.
     */
    private val processStartQueue: () -> Unit = { this.runStartQueue() }
    var isWatcher: Boolean = false

    /**
     * True only while doInit runs, so addToPool2 pools children without starting them; doStart
     * starts them afterwards through the start queue.
     */
    private var isInitializing = false
    /**
     * Listener lambdas are kept in fields so detachListeners can pass remove() the exact instances
     * that attachListeners registered.
     */
    private val onChildStart: (Event?) -> Unit = { e: Event? -> this.onChildStart(e) }
    private val onChildProgress: (Event?) -> Unit = { e: Event? -> this.onChildProgress(e) }
    private val onChildLabelChange: (Event?) -> Unit = { e: Event? -> this.onChildLabelChange(e) }
    private val onChildError: (Event?) -> Unit = { e: Event? -> this.onChildError(e) }
    private val onChildFinish: (Event?) -> Unit = { e: Event? -> this.onChildFinish(e) }
    private var isDebugChildTracking = false

    /**
     * Reset to zero in doStart and raised once per child that finishChild takes out of the pool.
     */
    private var finishedTaskCount = 0

    /**
     * May be invoked from the child's side; the real work moves to this task's thread.
     */
    private fun onChildFinish(e: Event?) {
        val taskEvent = e as TaskEvent
        val task = taskEvent.task
        this.threadController.execute { this.finishChild(task) }
    }

    /**
     * Listeners are detached first so no further events from this child arrive. A child missing
     * from the pool is ignored once this task is finished, because cancel and failed finish have
     * already emptied the pool; otherwise it is reported.
     */
    private fun finishChild(task: Task2) {
        this.detachListeners(task)
        if (this.isWatcher) {
            this.removeChild(task)
        }
        if (this.isDisposed) {
            AppLogger.report(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
            return
        }
        val key = task.uin
        val data = this.taskDataMap[key]
        this.taskDataMap.remove(key)
        val index = this.pool.indexOf(task)
        if (index == -1) {
            if (this.isFinished) {
                return
            }
            val dump = AppLogger
            dump.setString("task.name", task.name)
            dump.setString("name", this.name)
            dump.setBoolean("cancelled", this.isCancelled)
            dump.setBoolean("this.disposed", this.isDisposed)
            dump.report(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
            return
        }
        this.pool.removeAt(index)
        this.finishedTaskCount++
        if (this.isCancelled) {
            return
        }
        val childError = task.error
        if (data != null) {
            // Errors and cancellations are turned into a failure only for children added without
            // skipError and only outside watcher mode; a child error wins over a child
            // cancellation.
            if (!data.containsKey(KEY_SKIP_ERROR) && !this.isWatcher) {
                if (childError != null) {
                    errorFinish(childError)
                    return
                }
                if (task.isCancelled) {
                    val skipError = data.containsKey(KEY_SKIP_ERROR)
                    if (skipError) {
                        return
                    }
                    errorFinish(RsError("cancelled", ErrorMessages.localize("Error"), "Child cancelled, child.name=" + task.name))
                    return
                }
            }
            // The next successive child is pooled, or done() is called, before the subclass hook
            // runs; startNextQueued does nothing while other children remain pooled.
            startNextQueued()
            this.doChildFinish(task)
            return
        }
        // Reaching here means the child had no settings entry, even though it was already taken
        // out of the pool above; context is logged before throwing.
        val dump2 = AppLogger
        dump2.setString("task.name", this.name)
        dump2.setString("childTask.name", task.name)
        dump2.setInt("childTask.hashCode", task.hashCode())
        dump2.setInt("childTask.uin", task.uin)
        throw IllegalStateException("data is null")
    }

    private fun onChildLabelChange(e: Event?) {
        this.threadController.execute { this.refreshLabel() }
    }

    private fun refreshLabel() {
        this.updateLabel()
    }

    /**
     * Progress events can be frequent, so outside debug builds they are dropped while the
     * controller is busy; the next one that gets through recomputes the sum over every tracked
     * child and covers the dropped one.
     */
    private fun onChildProgress(e: Event?) {
        if (!DebugFlags.isDebug && this.threadController.isBusy()) {
            return
        }
        this.threadController.execute { this.refreshProgress() }
    }

    private fun refreshProgress() {
        if (this.isDisposed) {
            AppLogger.report(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
            return
        }
        this.updateProgress()
    }

    /**
     * Registers the child for progress totals; a child that starts without being pooled is
     * reported but still tracked.
     */
    private fun onChildStart(e: Event?) {
        val taskEvent = e as TaskEvent
        val task = taskEvent.task
        this.trackedTasks.add(task)
        if (this.pool.indexOf(task) == -1) {
            AppLogger.report(IllegalStateException("Task started, but it does not belong to myPool"))
        }
    }

    private fun detachListeners(task: Task2) {
        task.onStartSignal.remove(this.onChildStart)
        task.onProgressSignal.remove(this.onChildProgress)
        task.onLabelChangeSignal.remove(this.onChildLabelChange)
        task.onErrorSignal.remove(this.onChildError)
        task.onFinishSignal.remove(this.onChildFinish)
    }

    fun add(task: Task2) {
        this.add(task, false)
    }

    /**
     * Defaults to parallel mode; add(task) therefore starts the child alongside the others.
     */
    fun add(task: Task2, skipError: Boolean = false) {
        add(task, skipError, "parallel")
    }

    fun addOrNot(task: Task2?) {
        if (task != null) {
            this.add(task)
        }
    }

    fun addOrNot(task: Task2?, skipError: Boolean = false) {
        this.addOrNot(task, skipError, "parallel")
    }

    /**
     * Builds the settings map stored for the child. Example: add(t, true, null) stores
     * skipError=skipError and mode=successive; with DEBUG_ALL_SUCCESSIVE set, every mode passed
     * here becomes successive.
     */
    fun add(task: Task2, skipError: Boolean, mode: String?) {
        val data = HashMap<String, String>()
        if (skipError) {
            data.put(KEY_SKIP_ERROR, KEY_SKIP_ERROR)
        }
        var m = mode
        if (CompositeTask.Companion.DEBUG_ALL_SUCCESSIVE) {
            m = "successive"
        }
        data.put(KEY_MODE, m ?: "successive")
        this.add(task, data)
    }

    fun addOrNot(task: Task2?, skipError: Boolean, mode: String?) {
        if (task != null) {
            this.add(task, skipError, mode)
        }
    }

    /**
     * Only hops to this task's thread; params must hold KEY_MODE as "parallel" or "successive" or
     * addWithMode throws, and DEBUG_ALL_SUCCESSIVE is not applied on this path.
     */
    fun add(task: Task2, params: HashMap<String, String>) {
        this.threadController.execute { this.addInThread(task, params) }
    }

    /**
     * Adds to a disposed task are dropped silently. A child whose controller is not the current
     * thread is wrapped in a ThreadSwitchTask, and the wrapper, not the child, is what gets pooled
     * and keyed in taskDataMap.
     */
    private fun addInThread(task: Task2, data: HashMap<String, String>) {
        if (this.isDisposed) {
            return
        }
        if (task.threadController.isCurrentThread()) {
            this.addWithMode(task, data)
        } else {
            val switchTask = ThreadSwitchTask(task, "CompositeTask.threadSwitch for " + task.name)
            if (this.isWatcher) {
                switchTask.isEnabled = false
                switchTask.start()
            }
            this.addWithMode(switchTask, data)
        }
    }

    private fun attachListeners(task: Task2) {
        task.onStartSignal.add(this.onChildStart)
        task.onProgressSignal.add(this.onChildProgress)
        task.onLabelChangeSignal.add(this.onChildLabelChange)
        task.onErrorSignal.add(this.onChildError)
        task.onFinishSignal.add(this.onChildFinish)
    }

    /**
     * Errors of skipError children are ignored. A missing settings entry is reported, but the
     * error is still forwarded.
     */
    private fun onChildError(e: Event?) {
        val event = e as TaskEvent
        val childTask = event.task
        val key = childTask.uin
        val data = this.taskDataMap[key]
        if (data == null) {
            AppLogger.report(IllegalStateException("CompositeTask.onChildError(), data is null, task=" + childTask))
        } else {
            val skipped = childTask.error != null && data.containsKey(KEY_SKIP_ERROR)
            if (skipped) {
                return
            }
        }
        // Holding the child's event keeps it pending until ChildErrorRunnable releases it when
        // this task's own error event is released.
        event.holdCount = event.holdCount + 1

        // On this task's thread a fresh error event targeting this task is dispatched, with this
        // task taking the child's error; its callback and release hook route the outcome back to
        // the child's event.
        this.threadController.execute {
            val errorEvent = TaskEvent(TaskEvent.errorType())
            errorEvent.target = this
            this.error = childTask.error
            this.errorEvent = errorEvent
            errorEvent.onRelease = ChildErrorRunnable(errorEvent, childTask, event)
            errorEvent.callback = ChildErrorCallback(this, childTask, event)
            this.onErrorSignal.dispatch(errorEvent)
        }
    }

    /**
     * start() may leave the child not running, for example when it finishes or fails straight
     * away; only a still-running child is announced.
     */
    private fun startChild(child: Task2) {
        child.start()
        if (!child.isRunning) {
            return
        }
        val event = TaskStartedEvent(child)
        this.onNewTaskSignal.dispatch(event)
    }

    /**
     * Starts at most one pooled child per turn and reposts itself until the snapshot is empty,
     * stopping as soon as this task is finished.
     */
    private fun runStartQueue() {
        val queue = this.startQueue
        if (queue == null) {
            return
        }
        if (queue.size == 0) {
            return
        }
        // One child is started per scheduler turn, so starting many children does not block the
        // task's thread in one pass.
        val childTask = queue.removeAt(0)
        // A watcher never starts children itself.
        if (!this.isWatcher) {
            if (!childTask.isRunning) {
                if (!childTask.isFinished) {
                    this.startChild(childTask)
                }
            }
        }
        if (this.isFinished) {
            return
        }
        // Once the snapshot is drained, startNextQueued either pulls the next successive child (if
        // the pool is already empty) or ends the task.
        if (queue.size == 0) {
            this.startNextQueued()
            return
        }
        if (this.isFinished) {
            return
        }
        this.threadController.post(this.processStartQueue)
    }

    /**
     * Acts only when the pool is empty, which makes every queued child wait for all pooled ones,
     * parallel ones included. Example: pool empty, queue [a finished, b] → a is removed as a
     * child, b is pooled; an empty queue calls done() unless already finished.
     */
    private fun startNextQueued() {
        this.threadController.checkThread()
        if (this.pool.size != 0) {
            return
        }
        var task: Task2?
        while (true) {
            if (this.queue.size == 0) {
                task = null
                break
            }
            task = this.queue.removeAt(0)
            if (!task.isFinished && !task.isCancelled) {
                break
            }
            this.remove(task)
        }
        if (task == null) {
            if (this.isFinished) {
                return
            }
            this.done()
            return
        }
        if (this.pool.indexOf(task) != -1) {
            AppLogger.report(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
        }
        // The child was already taken off the queue, so when this task is cancelled it is not
        // pooled and not started.
        if (this.isCancelled) {
            AppLogger.report(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
            return
        }
        this.addToPool2(task)
    }

    /**
     * Validates the mode, records the settings and places the child. A child that is already
     * running is pooled even in successive mode. A successive child goes straight to the pool only
     * when the pool is empty; otherwise it is queued. Example: successive a then b on an empty
     * pool → a pooled, b queued, and b is pooled when a's finish runs startNextQueued.
     */
    private fun addWithMode(task: Task2?, data: HashMap<String, String>) {
        if (task == null) {
            AppLogger.report(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        // A finished child is dropped before any settings are stored, so finishChild never looks
        // it up.
        if (task.isFinished) {
            return
        }
        val mode = data.get(KEY_MODE)
        val isSuccessive = "successive" == mode
        val isParallel = "parallel" == mode
        if (!isSuccessive && !isParallel) {
            val logger = AppLogger
            logger.setString(KEY_MODE, mode)
            throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
        }
        this.taskDataMap.put(task.uin, data)
        this.addChild(task)
        if (!task.isRunning && "parallel" != mode) {
            if ("successive" == mode) {
                if (this.pool.size == 0) {
                    this.addToPool2(task)
                } else {
                    this.queue.add(task)
                }
            }
        } else {
            if (this.pool.indexOf(task) != -1) {
                val logger = AppLogger
                logger.setString("", task.toString())
                logger.setString("this", this.toString())
                logger.report(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
            }
            this.addToPool2(task)
        }
        this.updateProgress()
        this.updateLabel()
        // A watcher that is not running is restarted whenever a child arrives, with its finished
        // flag reset first so start() can run again.
        if (this.isWatcher && !this.isRunning) {
            if (this.isFinished) {
                this.isFinished = false
            }
            this.start()
        }
        this.startNextQueued()
    }

    /**
     * Takes the first non-null label in pool order; if every pooled child has a null label, the
     * previous label is kept, and an empty pool clears it.
     */
    private fun updateLabel() {
        if (this.pool.size == 0) {
            this.label = null
            return
        }
        for (task in this.pool) {
            val label = task.label
            if (label != null) {
                this.label = label
                break
            }
        }
    }

    /**
     * Sums every tracked child whose units are a number and whose totalUnits is non-zero. The
     * running sum is truncated to Int after each child, so children at 0.5 and 0.7 units add up to
     * 0. super.progress is called directly to skip this class's override, which logs.
     */
    private fun updateProgress() {
        var units = 0
        var totalUnits = 0
        for (task in this.trackedTasks) {
            if (!task.units.isNaN() && task.totalUnits != 0) {
                units = (units + task.units).toInt()
                totalUnits += task.totalUnits
            }
        }
        super.progress(units, totalUnits)
    }

    /**
     * Pools the child and attaches listeners. It starts the child at once only when this task is
     * running, not a watcher and not in doInit, and the child is not yet running; otherwise the
     * child waits for doStart's start queue.
     */
    private fun addToPool2(task: Task2) {
        this.threadController.checkThread()
        if (this.isDebugChildTracking) {
            info("addToPool(), task=" + task + ", this=" + this)
        }
        if (task.isFinished) {
            AppLogger.report(IllegalStateException("task is finished: " + task + ", skipped"))
            return
        }
        this.pool.add(task)
        this.attachListeners(task)
        if (this.isRunning) {
            if (!this.isWatcher) {
                if (!task.isRunning) {
                    if (!this.isInitializing) {
                        this.startChild(task)
                    }
                }
            }
        }
        this.updateProgress()
    }

    /**
     * The task stays needed while any child is pooled or queued, as well as when isNeed() says so.
     */
    override fun doNeed(): Boolean {
        return this.isNeed() || this.pool.size != 0 || this.queue.size != 0
    }

    override fun doDispose() {
        this.pool.clear()
        this.queue.clear()
        this.taskDataMap.clear()
        super.doDispose()
    }

    /**
     * Listeners are detached before each cancel, so the cancelled children send no finish events
     * back here. Queued children are dropped without being cancelled.
     */
    override fun doCancel() {
        if (this.pool.size != 0) {
            val oldPool = this.pool
            this.pool = ArrayList<Task2>()
            for (task in oldPool) {
                this.detachListeners(task)
                if (task.isCancellable) {
                    task.cancel()
                }
            }
        }
        this.queue = ArrayList<Task2>()
    }

    /**
     * Unlinks every child and forgets tracked progress, so a later start counts only the children
     * running then.
     */
    override fun doAfterFinish() {
        for (child in this.children) {
            child.parent = null
        }
        this.children.clear()
        this.trackedTasks.clear()
    }

    /**
     * With children still pooled, a successful, uncancelled finish only reports them and leaves
     * them running; an error or cancellation detaches and cancels them. The queue is emptied in
     * both cases.
     */
    override fun doFinish(e: TaskEvent) {
        this.threadController.checkThread()
        if (this.pool.size != 0) {
            val noError = this.error == null
            if (noError && !this.isCancelled) {
                AppLogger.report(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
            } else {
                val oldPool = this.pool
                this.pool = ArrayList<Task2>()
                for (task in oldPool) {
                    this.detachListeners(task)
                    if (task.isCancellable) {
                        task.cancel()
                    }
                }
            }
            // In the successful case the pool is still non-empty, so this second report also
            // fires.
            if (this.pool.size != 0) {
                AppLogger.report(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            this.queue = ArrayList<Task2>()
        }
        this.updateProgress()
    }

    /**
     * A disposed task is reported but still started. Children added during doInit are pooled but
     * not started until the start queue below runs.
     */
    override fun doStart() {
        if (this.isDisposed) {
            val logger = AppLogger
            logger.setString("this", this.toString())
            logger.setString("name", this.name)
            logger.report(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        this.isInitializing = true
        this.doInit()
        this.isInitializing = false
        if (this.isFinished) {
            return
        }
        this.finishedTaskCount = 0
        for (child in this.children) {
            if (child.isRunning) {
                this.trackedTasks.add(child)
            }
        }
        this.updateProgress()
        this.updateLabel()
        if (this.isFinished) {
            return
        }
        // With nothing pooled or queued, the task finishes straight away.
        if (this.pool.size == 0) {
            if (this.queue.size == 0) {
                this.done()
                return
            }
        }
        // The pool is copied so that children added or finished while the queue drains do not
        // change which children get started.
        val startQueue: MutableList<Task2> = ArrayList<Task2>(this.pool.size)
        var index = 0
        val size = this.pool.size
        while (index < size) {
            startQueue.add(index, this.pool.get(index))
            index++
        }
        this.startQueue = startQueue
        this.processStartQueue()
    }

    /**
     * Progress of this task is derived from its children; a direct call still takes effect but is
     * logged.
     */
    override fun progress(current: Int, total: Int) {
        super.progress(current, total)
        severe("CompositeTask.progress() is not expected to be called")
    }

    /**
     * Throws on a disposed task. The child is unlinked, its settings are dropped and, if pooled,
     * its listeners are detached; the queue is not touched, so a child still queued is reported.
     */
    fun remove(task: Task2) {
        if (this.isDisposed) {
            throw IllegalStateException("the task is disposed, task=" + this)
        }
        this.removeChild(task)
        this.taskDataMap.remove(task.uin)
        if (this.pool.remove(task)) {
            this.detachListeners(task)
        }
        if (this.pool.contains(task)) {
            AppLogger.report(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
        }
        if (this.queue.contains(task)) {
            AppLogger.report(IllegalStateException("Queue contains task, this=" + this + ", task=" + task))
        }
    }

    /**
     * Lists only pooled children, each indented under the task's name.
     */
    override fun toString(): String {
        var s = "CompositeTask, name=" + this.name
        if (this.pool.size == 0) {
            return s + ", no children"
        }
        for (child in this.pool) {
            s = s + CacheBuster.indentText("\nchild=" + child)
        }
        return s
    }

    /**
     * add() only posts to this task's thread, so the coroutine task is started here at once; by
     * the time it is recorded it is running and is pooled as parallel, or dropped if it has
     * already finished.
     */
    protected fun startNewCoroutineTask(block: () -> Unit) {
        val scope = AppContext.coroutineScope()
        val task = CoroutineTask(block, scope)
        this.add(task)
        if (task.isRunning) {
            return
        }
        task.start()
    }

    /**
     * Runs inside doStart with isInitializing set; children added here are started by the start
     * queue.
     */
    protected open fun doInit() {
    }

    /**
     * Called on this task's thread after a child finishes without failing this task; it is not
     * called when this task is cancelled or when the child's error or cancellation fails it.
     */
    open fun doChildFinish(childTask: Task2) {
    }

    /**
     * DEBUG_ALL_SUCCESSIVE forces successive mode for adds made through add(task, skipError, mode)
     * and the overloads that call it.
     */
    companion object {
        @JvmField
        var DEBUG_ALL_SUCCESSIVE: Boolean = false
        const val KEY_MODE: String = "mode"
        const val KEY_SKIP_ERROR: String = "skipError"
    }
}
