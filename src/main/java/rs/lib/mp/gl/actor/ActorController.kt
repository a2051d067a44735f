package rs.lib.mp.gl.actor

import script.Script

/**
 * An actor's script that runs one script of its own at a time ([activeScript], a new one cancels
 * the one before) until it is disposed.
 */
open class ActorController(actor: Actor) : ActorScript(actor) {
    var isDisposed = false
        private set

    val isStarted: Boolean get() = isRunning

    /** The script running now; setting null cancels it. */
    var activeScript: Script?
        get() = childScript
        set(value) {
            if (value == null) childScript?.cancel() else runScript(value)
        }

    /** Runs [script] when there is one; [callback] is told when it finishes. */
    @JvmName("runScriptIfAny")
    fun runScript(script: Script?, callback: Callback?) {
        if (script != null) runScript(script, callback)
    }

    /** The script running now, as the grandma's brain and the bench name it. */
    @get:JvmName("currentScriptValue") val currentScript: Script? get() = childScript
    val scene: Script? get() = childScript

    override fun doStart() {
        onActivate()
    }

    /** Once the controller has started. */
    protected open fun onActivate() {
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        cancel()
        doDispose()
    }

    protected open fun doDispose() {
    }
}
