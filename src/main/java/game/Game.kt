package game

import rs.core.event.ObservableValue
import rs.lib.mp.pixi.Container

/**
 * A game played over the landscape; the HUD holds it while it runs. start() begins it, the
 * player's end is announced on [onFinishSignal], and exit() leaves it, calling back when it has
 * gone.
 */
open class Game : Container() {
    val onFinishSignal = ObservableValue<Any?>(null)
    var stopped = false
        private set

    fun start() {
        stopped = false
        doStart()
    }

    fun resume() {
        stopped = false
        doResume()
    }

    /**
     * The game is over for the player.
     */
    fun finish() {
        stopped = true
        onFinishSignal.dispatch(null)
    }

    fun exit(callback: () -> Unit) {
        stopped = true
        doExit()
        callback()
    }

    protected open fun doStart() {
    }

    protected open fun doResume() {
    }

    protected open fun doExit() {
    }
}
