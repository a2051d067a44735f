package rs.lib.mp.spine

import engine.PhysicsEngine

/**
 * Handle over a native track entry. Listeners are kept by entry, so every handle of the same
 * entry shares them; they are dropped when the entry ends.
 */
class SpineTrackEntry(val cptr: Long, val rendererHash: Int) {
    val isNull: Boolean = cptr == 0L

    fun interface Listener {
        /**
         * [type] is START, INTERRUPT, END, COMPLETE, DISPOSE or EVENT; [event] names an EVENT.
         */
        fun onEvent(entry: SpineTrackEntry, type: Int, trackIndex: Int, event: String?)
    }

    private val entry get() = PhysicsEngine.instance.getRuntime().getSpineApi().entry(cptr)

    val animationName: String get() = entry.animationName

    val trackDuration: Float get() = entry.duration

    var trackTime: Float
        get() = entry.trackTime
        set(value) {
            entry.trackTime = value
        }

    var timeScale: Float
        get() = entry.timeScale
        set(value) {
            entry.timeScale = value
        }

    var alpha: Float
        get() = entry.alpha
        set(value) {
            entry.alpha = value
        }

    var isLooping: Boolean
        get() = entry.loop
        set(value) {
            entry.loop = value
        }

    var mixDuration: Float
        get() = entry.mixDuration
        set(value) {
            entry.mixDuration = value
        }

    var isReverse: Boolean
        get() = entry.reverse
        set(value) {
            entry.reverse = value
        }

    /**
     * True once the animation has played to its end at least once.
     */
    val isComplete: Boolean get() = entry.completedLoops > 0

    fun setListener(listener: Listener) {
        listeners[cptr] = listener
    }

    fun removeListener() {
        listeners.remove(cptr)
        completions.remove(cptr)
    }

    /**
     * Runs [block] once, when the entry next completes.
     */
    fun runOnComplete(block: () -> Unit) {
        completions.getOrPut(cptr) { ArrayList() }.add(block)
    }

    companion object {
        const val START = 0
        const val INTERRUPT = 1
        const val END = 2
        const val COMPLETE = 3
        const val DISPOSE = 4
        const val EVENT = 5

        private val listeners = HashMap<Long, Listener>()
        private val completions = HashMap<Long, MutableList<() -> Unit>>()

        /**
         * Hands a runtime event on to the entry's listener and completion blocks.
         */
        fun dispatch(entry: SpineTrackEntry, trackIndex: Int, name: String) {
            val type = when (name) {
                "start" -> START
                "interrupt" -> INTERRUPT
                "end" -> END
                "complete" -> COMPLETE
                "dispose" -> DISPOSE
                else -> EVENT
            }
            listeners[entry.cptr]?.onEvent(entry, type, trackIndex, if (type == EVENT) name else null)
            if (type == COMPLETE) {
                completions.remove(entry.cptr)?.forEach { it() }
            }
            if (type == END) {
                listeners.remove(entry.cptr)
                completions.remove(entry.cptr)
            }
        }
    }
}
