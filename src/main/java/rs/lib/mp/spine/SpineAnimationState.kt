/*
 * Wraps a native animation-state handle with a renderer hash and forwards its calls to the physics
 * engine's spine API. Calls that put animations on a track return a SpineTrackEntry that carries
 * the same renderer hash. getCurrent returns null when the track is empty. The companion onEvent
 * builds new wrappers from raw handles and hands them to a listener, taking the hash from that
 * listener.
 */
package rs.lib.mp.spine

import engine.PhysicsEngine

class SpineAnimationState(val cptr: Long, val rendererHash: Int) {
    /**
     * The getter is renamed for the JVM so it does not clash with the isNull() function below,
     * which would otherwise have the same signature.
     */
    @get:JvmName("isNullValue")
    val isNull: Boolean

    init {
        isNull = cptr == 0L
    }

    fun isNull(): Boolean = isNull

    /**
     * The returned entry wraps whatever handle comes back, with no zero check, unlike getCurrent.
     */
    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val trackCptr = PhysicsEngine.instance.getRuntime().getSpineApi().animStateAddAnimation(cptr, rendererHash, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val trackCptr = PhysicsEngine.instance.getRuntime().getSpineApi().animStateAddEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration, delay)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun clearTrack(trackIndex: Int) {
        PhysicsEngine.instance.getRuntime().getSpineApi().animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        PhysicsEngine.instance.getRuntime().getSpineApi().animStateClearTracks(cptr)
    }

    fun disableQueue() {
        PhysicsEngine.instance.getRuntime().getSpineApi().animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        PhysicsEngine.instance.getRuntime().getSpineApi().animStateEnableQueue(cptr)
    }

    fun getAnimationDuration(animationName: String): Float {
        return PhysicsEngine.instance.getRuntime().getSpineApi().animStateGetAnimationDuration(cptr, rendererHash, animationName)
    }

    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val trackCptr = PhysicsEngine.instance.getRuntime().getSpineApi().animStateGetCurrent(cptr, trackIndex)
        // A zero handle means the track holds no entry.
        return if (trackCptr == 0L) null else SpineTrackEntry(trackCptr, rendererHash)
    }

    fun hasAnimation(animationName: String): Boolean {
        return PhysicsEngine.instance.getRuntime().getSpineApi().animStateHasAnimation(cptr, rendererHash, animationName)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): SpineTrackEntry {
        val trackCptr = PhysicsEngine.instance.getRuntime().getSpineApi().animStateSetAnimation(cptr, rendererHash, trackIndex, animationName, loop)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val trackCptr = PhysicsEngine.instance.getRuntime().getSpineApi().animStateSetEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration)
        return SpineTrackEntry(trackCptr, rendererHash)
    }

    /**
     * Acts on all tracks in one call, where setEmptyAnimation acts on one track.
     */
    fun setEmptyAnimations(mixDuration: Float) {
        PhysicsEngine.instance.getRuntime().getSpineApi().animStateSetEmptyAnimations(cptr, rendererHash, mixDuration)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        PhysicsEngine.instance.getRuntime().getSpineApi().animStateSetListener(cptr, rendererHash, listener)
    }

    fun setTimeScale(timeScale: Float) {
        PhysicsEngine.instance.getRuntime().getSpineApi().animStateSetTimeScale(cptr, timeScale)
    }

    companion object {
        /**
         * Each event gets new wrappers around the raw state and entry handles, so they are never
         * the same references as wrappers made earlier.
         */
        fun onEvent(listener: SpineAnimationStateListener, stateCptr: Long, trackIndex: Int, entryCptr: Long, name: String) {
            listener.onEvent(SpineAnimationState(stateCptr, listener.rendererHash), trackIndex, SpineTrackEntry(entryCptr, listener.rendererHash), name)
        }
    }
}
