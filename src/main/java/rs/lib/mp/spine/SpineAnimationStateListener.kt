package rs.lib.mp.spine

/**
 * Receives a state's track events from the runtime: "start", "interrupt", "end", "complete",
 * "dispose", or the name of the animation's own event.
 */
interface SpineAnimationStateListener {
    val rendererHash: Int

    fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String)
}
