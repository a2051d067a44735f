/*
 * Wraps a native animation-data handle and passes event and mix settings to the physics engine's
 * spine API, with the handle as the first argument.
 */
package rs.lib.mp.spine

import engine.PhysicsEngine

class SpineAnimationData(val cptr: Long, val rendererHash: Int) {
    val isNull: Boolean

    init {
        // A zero handle marks an absent native object, but the methods still pass it on as it is.
        isNull = cptr == 0L
    }

    fun addEvent(animName: String, time: Int, eventName: String) {
        PhysicsEngine.instance.getRuntime().getSpineApi().animDataAddEvent(cptr, animName, time, eventName)
    }

    fun setDefaultMix(mix: Float) {
        PhysicsEngine.instance.getRuntime().getSpineApi().animDataSetDefaultMix(cptr, mix)
    }

    fun setMix(fromName: String, toName: String, mix: Float) {
        PhysicsEngine.instance.getRuntime().getSpineApi().animDataSetMix(cptr, fromName, toName, mix)
    }
}
