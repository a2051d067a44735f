// Stand-in for the native physics runtime's world (the village's physics, reached through
// PhysicsWorldFactory). The first commit adds no bodies to it, so it simulates nothing: it keeps
// whether the simulation runs and refuses use after dispose.
package physics

import rs.lib.mp.pixi.Stage

class PhysicsWorld internal constructor(val stage: Stage?) {
    var isPlay = false
        private set
    var isDisposed = false
        private set

    fun setPlay(value: Boolean) {
        check(!isDisposed) { "PhysicsWorld is disposed" }
        isPlay = value
    }

    fun dispose() {
        isPlay = false
        isDisposed = true
    }
}

object PhysicsWorldFactory {
    fun create(stage: Stage?): PhysicsWorld = PhysicsWorld(stage)
}
