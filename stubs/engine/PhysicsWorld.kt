// Stand-in for the native physics runtime's world (the village's physics, reached through
// PhysicsWorldFactory and, for the actors' shapes, PhysicsEngine.getManager().world). It keeps the
// bodies and joints the code adds, at the places the code sets, with the wind, torques and joint
// lengths it is given; it simulates nothing (no body moves by itself). It keeps whether the
// simulation runs and refuses use after dispose.
package physics

import engine.PhysicsEngine
import rs.lib.mp.pixi.Stage

class PhysicsWorld internal constructor(val stage: Stage?) {
    var isPlay = false
        private set
    var isDisposed = false
        private set

    /** A body at (x, y), turned by angle, with its shape's properties as they were added. */
    class Body(val id: Long, var x: Float, var y: Float, var angle: Float, val properties: FloatArray) {
        /** The torque last applied. */
        var torque = 0f
    }

    /** A joint of two bodies at their local anchors; its length is [length] times [lengthFactor]. */
    class Joint(val id: Long, val bodyA: Long, val bodyB: Long, val anchorA: FloatArray, val anchorB: FloatArray, val length: Float) {
        var lengthFactor = 1f
    }

    private var nextId = 1L
    val bodies = LinkedHashMap<Long, Body>()
    val joints = LinkedHashMap<Long, Joint>()

    /** The wind as last set: three components, in the order the code gives them. */
    val wind = FloatArray(3)

    fun setPlay(value: Boolean) {
        check(!isDisposed) { "PhysicsWorld is disposed" }
        isPlay = value
    }

    fun addBody(x: Float, y: Float, angle: Float, properties: FloatArray): Long {
        check(!isDisposed) { "PhysicsWorld is disposed" }
        val id = nextId++
        bodies[id] = Body(id, x, y, angle, properties)
        return id
    }

    fun addJoint(bodyA: Long, bodyB: Long, anchorA: FloatArray, anchorB: FloatArray, length: Float): Long {
        check(bodyA in bodies && bodyB in bodies) { "No body $bodyA or $bodyB" }
        val id = nextId++
        joints[id] = Joint(id, bodyA, bodyB, anchorA, anchorB, length)
        return id
    }

    /** Removes the body and the joints that hold it. */
    fun removeBody(id: Long) {
        bodies.remove(id)
        joints.values.removeAll { it.bodyA == id || it.bodyB == id }
    }

    fun setBodyPosition(id: Long, x: Float, y: Float) {
        val body = checkNotNull(bodies[id]) { "No body $id" }
        body.x = x
        body.y = y
    }

    fun applyTorque(id: Long, torque: Float) {
        checkNotNull(bodies[id]) { "No body $id" }.torque = torque
    }

    /** A removed joint's length is no longer set. */
    fun setJointLengthFactor(id: Long, factor: Float) {
        joints[id]?.lengthFactor = factor
    }

    fun setWind(x: Float, y: Float, z: Float) {
        wind[0] = x
        wind[1] = y
        wind[2] = z
    }

    /** Removes every body and joint. */
    fun clear() {
        bodies.clear()
        joints.clear()
    }

    fun dispose() {
        isPlay = false
        isDisposed = true
        clear()
    }
}

object PhysicsWorldFactory {
    /** A new world; the physics manager adds the actors' shapes to it from now on. */
    fun create(stage: Stage?): PhysicsWorld = PhysicsWorld(stage).also { PhysicsEngine.getManager().world = it }
}
