package script

import rs.core.event.Signal
import rs.lib.mp.pixi.Ticker
import rs.lib.mp.pixi.Stage
import rs.core.event.ObservableValue

/**
 * A piece of behaviour that runs from start() until it finishes or is cancelled. While running,
 * each tick of its ticker calls doTick with the milliseconds passed.
 */
open class Script {
    @get:JvmName("isRunningValue")
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    val onFinishSignal = Signal()
    private var ticker: Ticker? = null

    /** The child script running under this one (runScript), null when none runs. */
    var childScript: Script? = null
        private set

    /** Told when a child script has finished (not when it was cancelled). */
    fun interface Callback {
        fun onFinish(script: Script)
    }

    /** A [Callback] under the name some callers use: onScriptEvent is told of the finish. */
    interface Listener : Callback {
        fun onScriptEvent(e: Script) = onEvent(e)

        /** The same, under the name other callers use. */
        fun onEvent(script: Script) {
        }

        override fun onFinish(script: Script) = onScriptEvent(script)
    }
    private val onTick: () -> Unit = { ticker?.let { if (isRunning && active) doTick(it.deltaMs) } }

    /** An inactive script stays running but is not ticked (it waits while its scene is hidden). */
    private var active = true

    fun setActive(value: Boolean) {
        active = value
    }

    /** Told when the script completes (not when it is cancelled), just before it is marked finished. */
    val event = ObservableValue<ScriptEvent>()

    class ScriptEvent(val script: Script)

    val finished: Boolean get() = isFinished

    /** The script runs on the ticker of [stage]. */
    fun init(stage: Stage?) = setTicker(stage?.ticker)

    fun stop() = cancel()

    /** [listener] is told of the script when it finishes (or is cancelled). */
    fun addFinishListener(listener: (Script) -> Unit) = onFinishSignal.add { listener(this) }

    fun setTicker(value: Ticker?) {
        if (isRunning) ticker?.onTick?.remove(onTick)
        ticker = value
        if (isRunning) value?.onTick?.add(onTick)
    }

    open fun start() {
        check(!isRunning) { "Script is running already" }
        isRunning = true
        isFinished = false
        isCancelled = false
        ticker?.onTick?.add(onTick)
        doStart()
    }

    /**
     * Runs [child] under this script (cancelling the child running before), on this script's
     * ticker unless it has its own; [callback] is told when it finishes.
     */
    fun runScript(child: Script, callback: Callback? = null) {
        childScript?.cancel()
        childScript = child
        val finishListener = object : () -> Unit {
            override fun invoke() {
                child.onFinishSignal.remove(this)
                if (childScript === child) childScript = null
                if (!child.isCancelled) callback?.onFinish(child)
            }
        }
        child.onFinishSignal.add(finishListener)
        if (child.ticker == null) child.setTicker(ticker)
        child.start()
    }

    fun runSubScript(child: Script, callback: Callback? = null) = runScript(child, callback)

    fun startChild(child: Script, callback: Callback? = null) = runScript(child, callback)

    fun finish() {
        if (!isRunning) return
        if (!isCancelled) event.dispatch(ScriptEvent(this))
        childScript?.cancel()
        isRunning = false
        isFinished = true
        ticker?.onTick?.remove(onTick)
        doFinish()
        onFinishSignal.dispatch()
    }

    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        finish()
    }

    protected open fun doStart() {
    }

    protected open fun doTick(deltaMs: Long) {
    }

    protected open fun doFinish() {
    }
}
