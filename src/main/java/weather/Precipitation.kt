package weather

/**
 * The village's precipitation effects (rain, snow): [play] starts the effect named by a message's
 * type, fading in over the given time; [stop] ends one, [stopAll] every one, and [clear] forgets
 * the stopped ones.
 */
class Precipitation {
    /** Asks for the effect [type]; [sender] is who asks. */
    class EventMessage(val type: String, val sender: Any?)

    class Effect(val name: String, val fadeInMs: Long) {
        var isPlaying = true
            internal set
    }

    private val effects = LinkedHashMap<String, Effect>()

    fun play(message: EventMessage, fadeInMs: Long) {
        effects[message.type] = Effect(message.type, fadeInMs)
    }

    fun isPlaying(name: String): Boolean = effects[name]?.isPlaying == true

    fun stop(name: String) {
        effects[name]?.isPlaying = false
    }

    fun stopAll() {
        effects.values.forEach { it.isPlaying = false }
    }

    fun clear() {
        effects.values.removeAll { !it.isPlaying }
    }
}
