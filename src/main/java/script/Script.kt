package script

import rs.core.event.Signal
import rs.lib.mp.pixi.Ticker

/**
 * A piece of behaviour that runs from start() until it finishes or is cancelled. While running,
 * each tick of its ticker calls doTick with the milliseconds passed.
 */
open class Script {
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    val onFinishSignal = Signal()
    private var ticker: Ticker? = null
    private val onTick: () -> Unit = { ticker?.let { if (isRunning) doTick(it.deltaMs) } }

    fun setTicker(value: Ticker?) {
        if (isRunning) ticker?.onTick?.remove(onTick)
        ticker = value
        if (isRunning) value?.onTick?.add(onTick)
    }

    fun start() {
        check(!isRunning) { "Script is running already" }
        isRunning = true
        isFinished = false
        isCancelled = false
        ticker?.onTick?.add(onTick)
        doStart()
    }

    fun finish() {
        if (!isRunning) return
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
