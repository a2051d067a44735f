package script

/**
 * A pause: finishes once its ticker has run [delayMs] ms.
 */
class DelayScript(delayMs: Long) : Script() {
    var delayMs = delayMs
        private set

    private var elapsedMs = 0L

    constructor(delayMs: Int) : this(delayMs.toLong())

    fun setDelay(value: Long) {
        delayMs = value
    }

    override fun doStart() {
        elapsedMs = 0L
        if (delayMs <= 0L) finish()
    }

    override fun doTick(deltaMs: Long) {
        elapsedMs += deltaMs
        if (elapsedMs >= delayMs) finish()
    }
}
