package engine

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineAnimationStateListener
import java.util.concurrent.atomic.AtomicLong

/**
 * STAND-IN for the native Spine and physics runtime that the engine reaches through handles
 * (cptr). It draws nothing: it keeps the skeletons, animation tracks and their times that the code
 * sets, advances them in update(), and fires the start, complete, end and the animations' own
 * events to the state listeners. A placeholder skeleton lists its animations one a line as
 * "name seconds", and its bones as "bone:name x y"; a skeleton that lists no animation plays any
 * animation for one second. Its physics manager holds the village's world (PhysicsWorld.kt).
 */
class PhysicsEngine private constructor() {
    private val runtime = Runtime()

    fun getRuntime(): Runtime = runtime

    class Runtime {
        private val spineApi = SpineApi()

        fun getSpineApi(): SpineApi = spineApi

        fun spine(): SpineApi = spineApi

        /**
         * A manager is consistent when it exists and each object it holds is alive; the village
         * checks it once loaded (its objects alive) and as it is disposed.
         */
        fun checkConsistency(managerId: Long): Boolean = spineApi.isConsistent(managerId)
    }

    class AnimData(val durations: Map<String, Float>, val bones: Map<String, Pair<Float, Float>>) {
        var defaultMix = 0f
        val mixes = HashMap<Pair<String, String>, Float>()
        val events = HashMap<String, MutableList<Pair<Int, String>>>()
    }

    class Entry(val cptr: Long, val track: Int, val animationName: String, var loop: Boolean, val duration: Float) {
        var delay = 0f
        var trackTime = 0f
        var timeScale = 1f
        var alpha = 1f
        var mixDuration = 0f
        var reverse = false
        var started = false
        var completedLoops = 0
    }

    class State(val managerId: Long, val data: AnimData) {
        val tracks = HashMap<Int, ArrayList<Entry>>()
        var listener: SpineAnimationStateListener? = null
        var timeScale = 1f
        var queueEnabled = true
    }

    class SpineApi {
        private val nextCptr = AtomicLong(1)
        private val managers = HashMap<Long, MutableSet<Long>>()
        private val states = HashMap<Long, State>()
        private val data = HashMap<Long, AnimData>()
        private val entries = HashMap<Long, Entry>()

        @Synchronized
        fun createSpineManager(): Long = nextCptr.getAndIncrement().also { managers[it] = HashSet() }

        @Synchronized
        fun destroySpineManager(managerId: Long) {
            managers.remove(managerId)
        }

        @Synchronized
        fun isConsistent(managerId: Long): Boolean = managers[managerId]?.all { it in states } ?: false

        /**
         * Builds the animation data from the placeholder skeletons and returns it with a fresh
         * state over it: (dataCptr, stateCptr).
         */
        @Synchronized
        fun createObject(managerId: Long, skeletons: List<ByteArray>): Pair<Long, Long> {
            val durations = LinkedHashMap<String, Float>()
            val bones = HashMap<String, Pair<Float, Float>>()
            val events = ArrayList<Triple<String, Int, String>>()
            for (bytes in skeletons) {
                for (line in String(bytes).lines()) {
                    val parts = line.trim().split(" ")
                    if (parts[0].startsWith("bone:") && parts.size == 3) {
                        bones[parts[0].substring(5)] = (parts[1].toFloatOrNull() ?: 0f) to (parts[2].toFloatOrNull() ?: 0f)
                        continue
                    }
                    // "event: <animation> <ms> <name>": a named event the animation fires at that time.
                    if (parts[0] == "event:" && parts.size == 4) {
                        events.add(Triple(parts[1], parts[2].toIntOrNull() ?: 0, parts[3]))
                        continue
                    }
                    val seconds = parts.getOrNull(1)?.toFloatOrNull() ?: continue
                    durations[parts[0]] = seconds
                }
            }
            val dataCptr = nextCptr.getAndIncrement()
            data[dataCptr] = AnimData(durations, bones)
            for ((anim, time, name) in events) animDataAddEvent(dataCptr, anim, time, name)
            return dataCptr to createState(managerId, dataCptr)
        }

        /**
         * A new state over the same animation data, as a copied object has.
         */
        @Synchronized
        fun createState(managerId: Long, dataCptr: Long): Long {
            val stateCptr = nextCptr.getAndIncrement()
            states[stateCptr] = State(managerId, data.getValue(dataCptr))
            managers[managerId]?.add(stateCptr)
            return stateCptr
        }

        @Synchronized
        fun disposeState(stateCptr: Long) {
            val state = states.remove(stateCptr) ?: return
            managers[state.managerId]?.remove(stateCptr)
        }

        private fun state(cptr: Long): State = checkNotNull(states[cptr]) { "No spine state $cptr" }

        fun entry(cptr: Long): Entry = checkNotNull(entries[cptr]) { "No track entry $cptr" }

        fun animDataAddEvent(cptr: Long, animName: String, time: Int, eventName: String) {
            data.getValue(cptr).events.getOrPut(animName) { ArrayList() }.add(time to eventName)
        }

        fun animDataSetDefaultMix(cptr: Long, mix: Float) {
            data.getValue(cptr).defaultMix = mix
        }

        fun animDataGetDefaultMix(cptr: Long): Float = data.getValue(cptr).defaultMix

        /**
         * The bone's position in the skeleton's setup pose; (0, 0) for a bone it does not list.
         */
        fun animDataGetBonePosition(cptr: Long, bone: String): Pair<Float, Float> =
            data.getValue(cptr).bones[bone] ?: (0f to 0f)

        fun animDataSetMix(cptr: Long, fromName: String, toName: String, mix: Float) {
            data.getValue(cptr).mixes[fromName to toName] = mix
        }

        private fun newEntry(state: State, track: Int, name: String, loop: Boolean): Entry {
            val duration = if (name.isEmpty()) 0f else state.data.durations[name] ?: 1f
            val entry = Entry(nextCptr.getAndIncrement(), track, name, loop, duration)
            entries[entry.cptr] = entry
            return entry
        }

        @Synchronized
        fun animStateSetAnimation(cptr: Long, rendererHash: Int, track: Int, name: String, loop: Boolean): Long {
            val state = state(cptr)
            val queue = state.tracks.getOrPut(track) { ArrayList() }
            val ended = ArrayList(queue)
            queue.clear()
            val entry = newEntry(state, track, name, loop)
            queue.add(entry)
            ended.forEach { fire(state, cptr, it, "end") }
            return entry.cptr
        }

        @Synchronized
        fun animStateAddAnimation(cptr: Long, rendererHash: Int, track: Int, name: String, loop: Boolean, delay: Float): Long {
            val state = state(cptr)
            val queue = state.tracks.getOrPut(track) { ArrayList() }
            if (queue.isEmpty() || !state.queueEnabled) {
                return animStateSetAnimation(cptr, rendererHash, track, name, loop)
            }
            val entry = newEntry(state, track, name, loop)
            entry.delay = delay
            queue.add(entry)
            return entry.cptr
        }

        fun animStateSetEmptyAnimation(cptr: Long, rendererHash: Int, track: Int, mixDuration: Float): Long =
            animStateSetAnimation(cptr, rendererHash, track, "", false).also { entries.getValue(it).mixDuration = mixDuration }

        fun animStateAddEmptyAnimation(cptr: Long, rendererHash: Int, track: Int, mixDuration: Float, delay: Float): Long =
            animStateAddAnimation(cptr, rendererHash, track, "", false, delay).also { entries.getValue(it).mixDuration = mixDuration }

        @Synchronized
        fun animStateSetEmptyAnimations(cptr: Long, rendererHash: Int, mixDuration: Float) {
            for (track in state(cptr).tracks.keys.toList()) {
                animStateSetEmptyAnimation(cptr, rendererHash, track, mixDuration)
            }
        }

        @Synchronized
        fun animStateClearTrack(cptr: Long, track: Int) {
            val state = state(cptr)
            val queue = state.tracks.remove(track) ?: return
            queue.forEach { fire(state, cptr, it, "end") }
        }

        @Synchronized
        fun animStateClearTracks(cptr: Long) {
            for (track in state(cptr).tracks.keys.toList()) animStateClearTrack(cptr, track)
        }

        fun animStateDisableQueue(cptr: Long) {
            state(cptr).queueEnabled = false
        }

        fun animStateEnableQueue(cptr: Long) {
            state(cptr).queueEnabled = true
        }

        fun animStateGetAnimationDuration(cptr: Long, rendererHash: Int, name: String): Float =
            state(cptr).data.durations[name] ?: 1f

        @Synchronized
        fun animStateGetCurrent(cptr: Long, track: Int): Long = state(cptr).tracks[track]?.firstOrNull()?.cptr ?: 0L

        fun animStateHasAnimation(cptr: Long, rendererHash: Int, name: String): Boolean {
            val durations = state(cptr).data.durations
            return durations.isEmpty() || durations.containsKey(name)
        }

        fun animStateSetListener(cptr: Long, rendererHash: Int, listener: SpineAnimationStateListener?) {
            state(cptr).listener = listener
        }

        fun animStateSetTimeScale(cptr: Long, timeScale: Float) {
            state(cptr).timeScale = timeScale
        }

        /**
         * Advances every track of the state by dt seconds and fires the events the time passes.
         */
        @Synchronized
        fun animStateUpdate(cptr: Long, dt: Float) {
            val state = states[cptr] ?: return
            for (queue in state.tracks.values.toList()) {
                val entry = queue.firstOrNull() ?: continue
                if (!entry.started) {
                    entry.started = true
                    fire(state, cptr, entry, "start")
                }
                val before = entry.trackTime
                entry.trackTime += dt * entry.timeScale * state.timeScale
                fireOwnEvents(state, cptr, entry, before)
                if (queue.firstOrNull() !== entry) continue
                if (entry.duration > 0f || entry.animationName.isEmpty()) {
                    val loops = if (entry.duration > 0f) (entry.trackTime / entry.duration).toInt() else 1
                    while (entry.completedLoops < loops) {
                        entry.completedLoops++
                        fire(state, cptr, entry, "complete")
                        if (!entry.loop) break
                    }
                }
                // A listener may have replaced the track meanwhile.
                if (queue.firstOrNull() !== entry) continue
                val next = queue.getOrNull(1)
                if (next != null && entry.completedLoops > 0 && entry.trackTime >= entry.duration + next.delay) {
                    queue.removeAt(0)
                    fire(state, cptr, entry, "end")
                }
            }
        }

        private fun fireOwnEvents(state: State, cptr: Long, entry: Entry, before: Float) {
            val events = state.data.events[entry.animationName] ?: return
            val d = if (entry.duration > 0f) entry.duration else return
            val from = before % d * 1000
            val to = from + (entry.trackTime - before) * 1000
            for ((time, name) in events) {
                if (time > from && time <= to || time + d * 1000 > from && time + d * 1000 <= to) {
                    fire(state, cptr, entry, name)
                }
            }
        }

        private fun fire(state: State, cptr: Long, entry: Entry, name: String) {
            val listener = state.listener ?: return
            SpineAnimationState.onEvent(listener, cptr, entry.track, entry.cptr, name)
        }
    }

    /**
     * The physics side: the world the actors' shapes are added to, the last one made that is not
     * disposed (the village's, made as it starts; one is made when there is none).
     */
    class Manager {
        private var current: physics.PhysicsWorld? = null
        var world: physics.PhysicsWorld
            get() = current?.takeIf { !it.isDisposed } ?: physics.PhysicsWorldFactory.create(null)
            set(value) {
                current = value
            }
    }

    companion object {
        @JvmStatic
        val instance = PhysicsEngine()

        private val manager = Manager()

        @JvmStatic
        fun getManager(): Manager = manager

        fun runtime(): Runtime = instance.getRuntime()
    }
}
