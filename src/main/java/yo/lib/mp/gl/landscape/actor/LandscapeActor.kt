package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeContent
import landscape.LandscapeView
import math.Vector2
import rs.core.event.ObservableValue
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import landscape.LandscapeCamera
import util.DirectionUtil
import rs.lib.mp.pixi.InteractionEvent
import engine.PhysicsEngine
import rs.lib.mp.pixi.Path

/**
 * An actor of a landscape. It plays while its landscape plays, is told when it joins and leaves
 * the stage (doAdded/doRemoved), and turns a tap on it into an [onTap] event.
 */
open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    val landscape: LandscapeContent get() = landscapeView.landscape
    val onTap = ObservableValue<InteractionEvent>()

    var worldPositionXY: Vector2
        get() = Vector2(worldX, worldY)
        @JvmName("worldPositionXYValue") set(value) = setWorldPositionXY(value)

    init {
        onMotion.add { e ->
            if (e.isTap()) onTap.dispatch(InteractionEvent(e))
        }
    }

    fun isPlay(): Boolean = landscape.isPlay

    /** The container the actor's content is drawn in. */
    fun getContainer(): Container = content as Container

    private var projector: LandscapeCamera? = null

    /** The camera that places the actor on the screen, once set. */
    fun getProjector(): LandscapeCamera? = projector

    fun setProjector(value: LandscapeCamera?) {
        projector = value
    }

    /** The actor's scale at its depth (1 without a projector). */
    val zScale: Float get() = projector?.getScale(worldZ) ?: 1f

    fun getDirectionSign(): Int = DirectionUtil.sign(direction)

    /** Depth speed in world units a second. */
    var vz = 0f

    /** The actor's size on the screen. */
    @get:JvmName("widthValue") @set:JvmName("widthValue")
    var width = 0f
    @get:JvmName("heightValue") @set:JvmName("heightValue")
    var height = 0f

    fun setWidth(value: Float) {
        width = value
    }

    open fun setHeight(value: Float) {
        height = value
    }

    /** The actor is disposed when it leaves the stage. */
    var toDisposeOnExit = false

    /** The view the actor lives in. */
    fun getContext(): LandscapeView = landscapeView

    /** Where the view's camera shows the actor's world position. */
    fun getScreenX(): Float = landscapeView.getCamera().projectX(worldX, worldZ)

    /** Moves the actor along x to where the camera shows it at [value], at its depth. */
    fun setScreenX(value: Float) {
        worldX = landscapeView.getCamera().screenToWorldX(value, worldZ)
    }

    @get:JvmName("screenXValue") @set:JvmName("screenXValue")
    var screenX: Float
        get() = getScreenX()
        set(value) = setScreenX(value)

    fun getScreenY(): Float = landscapeView.getCamera().projectY(worldY, worldZ)

    @get:JvmName("screenYValue")
    val screenY: Float get() = getScreenY()

    /** How far away the actor stands: worldZ in metres. */
    fun getDistanceMeters(): Float = worldZ / landscapeView.projection.pixelsPerMeter

    @get:JvmName("distanceMetersValue") val distanceMeters: Float get() = getDistanceMeters()

    /** How the content's points are read: 0 from the actor's place, 1 as world (x, y) positions. */
    var coordinateSpace = 0

    /** The ids of the actor's bodies in the physics world: one for a convex shape, one a point for a rope. */
    var physicsBody = LongArray(0)
        private set

    private fun world() = PhysicsEngine.getManager().world

    private fun pointInWorld(p: Vector2): Vector2 = if (coordinateSpace == 1) p else p + worldPositionXY

    /** Adds the actor as one body at its place and turn, with its shape's properties. */
    fun addConvexShape(density: Float, friction: Float, restitution: Float, drag: Float, lift: Float, gravity: Float) {
        physicsBody = longArrayOf(world().addBody(worldX, worldY, rotation, floatArrayOf(density, friction, restitution, drag, lift, gravity)))
    }

    /**
     * Adds the actor's path as a rope of [length]: a body at each point, each joined to the next by
     * a link of its share of the length. Returns the links' joint ids.
     */
    fun addRopeShape(length: Float, mass: Float, linkSize: Vector2, drag: Float, linked: Boolean, anchored: Boolean = false): List<Long> {
        val world = world()
        val points = (content as Path).points
        val properties = floatArrayOf(mass, linkSize.x, linkSize.y, drag, if (linked) 1f else 0f, if (anchored) 1f else 0f)
        physicsBody = LongArray(points.size) {
            val p = pointInWorld(points[it])
            world.addBody(p.x, p.y, 0f, properties)
        }
        val linkLength = if (points.size > 1) length / (points.size - 1) else 0f
        return (1 until points.size).map { world.addJoint(physicsBody[it - 1], physicsBody[it], FloatArray(2), FloatArray(2), linkLength) }
    }

    /** Pins body [body] of this actor at [anchor] to body [otherBody] of [other] at [otherAnchor]. */
    fun addJointBall(other: LandscapeActor, body: Int, otherBody: Int, anchor: Vector2, otherAnchor: Vector2): Long =
        world().addJoint(physicsBody[body], other.physicsBody[otherBody], anchor.toFloatArray(), otherAnchor.toFloatArray(), 0f)

    /** Takes the actor's bodies, and the joints that hold them, out of the physics world. */
    fun removeShape() {
        for (id in physicsBody) world().removeBody(id)
        physicsBody = LongArray(0)
    }

    fun applyTorque(torque: Float) {
        world().applyTorque(physicsBody[0], torque)
    }

    internal fun onPlayChange(play: Boolean) {
        doPlayChange(play)
    }

    override fun doStageAdded() {
        doAdded()
    }

    override fun doStageRemoved() {
        doRemoved()
        if (toDisposeOnExit) dispose()
    }

    protected open fun doAdded() {
    }

    protected open fun doRemoved() {
    }

    protected open fun doPlayChange(play: Boolean) {
    }
}
