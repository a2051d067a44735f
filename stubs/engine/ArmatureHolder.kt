package animation

import rs.core.event.Event
import rs.core.event.EventListener

/**
 * STAND-IN for one armature of the native armature runtime (no registry serves it). It draws
 * nothing: it keeps the animation that the code sets, its speed and its time, advances it in
 * advanceTime(), and at the end of each pass of a looping animation fires "loopComplete" to the
 * listeners of that type. A one-shot animation stops at its end. An animation the armature's
 * factory does not list lasts one second.
 */
class ArmatureHolder(val name: String, private val durations: Map<String, Float>) {
    private val listeners = HashMap<String, MutableList<EventListener<Event>>>()
    private val state = AnimationState()

    fun animationState(): AnimationState = state

    fun addEventListener(type: String, listener: EventListener<Event>) {
        val list = listeners.getOrPut(type) { ArrayList() }
        if (listener !in list) list.add(listener)
    }

    fun removeEventListener(type: String, listener: EventListener<Event>) {
        listeners[type]?.remove(listener)
    }

    fun advanceTime(seconds: Float) {
        if (state.paused) return
        val track = state.currentTrack() ?: return
        val duration = durations[track.name()] ?: 1f
        track.time += seconds * state.getSpeed()
        while (track.time >= duration) {
            if (!track.isLooping()) {
                track.time = duration
                return
            }
            track.time -= duration
            fire(Event("loopComplete"))
            if (duration <= 0f) return
        }
    }

    private fun fire(event: Event) {
        event.target = this
        listeners[event.type]?.toList()?.forEach { it.onEvent(event) }
    }

    class Track(private val name: String?, private val looping: Boolean) {
        var time = 0f

        fun name(): String? = name

        fun isLooping(): Boolean = looping
    }

    class AnimationState {
        private var speed = 1f
        private var track: Track? = null
        var paused = false

        fun getSpeed(): Float = speed

        fun setSpeed(value: Float) {
            speed = value
        }

        fun currentTrack(): Track? = track

        /** Plays [name] in a loop from its start. */
        fun play(name: String?) {
            track = Track(name, true)
        }

        /** Plays [name] once from its start. */
        fun setAnimation(name: String?) {
            track = Track(name, false)
        }
    }
}
