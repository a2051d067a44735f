/*
 * Runs a grandpa scene in which he flies a kite: a diamond kite, one main rope and two free ropes
 * are built as landscape actors, and the kite and ropes become physics bodies joined together.
 * Entering the scene queues commands, and onCommandsEmpty queues more depending on elapsed time.
 * The local states 2000 to 2002 are handled here: 2000 builds the ropes and stretches their joints
 * over five seconds, and 2001 shrinks them, tears the ropes down and eases the kite back to the
 * bone. updateFrame drives these transitions each frame and applies wind and a tilt torque while
 * the ropes exist.
 */
package app.grandpa

import app.actor.SpineActor
import app.core.DebugFlags
import util.DirectionUtil
import color.ColorTransformUtil
import math.MathUtil
import math.Vector2
import engine.PhysicsEngine
import rs.core.p
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.LoadTask
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class GrandpaKiteScene(controller: SceneController, actor: SpineActor, index: Int)
    : GrandpaHomeActor("grandpa_kite", controller, actor, index) {

    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor

    private var ropesBuilt = false
    private var stateTime = 0f

    /**
     * Every actor created in onActorStart, so they can be disposed together and tinted each frame.
     */
    private val actors = ArrayList<LandscapeActor>()
    /**
     * Joint ids returned by addRopeShape, which setJointLengthFactor scales as a group.
     */
    private val joints = ArrayList<Long>()

    override fun pickSceneIndex(): Int = 0

    /**
     * Runs when the load task finishes; only the kite and the two paths passed in get shapes, so
     * the main rope keeps its plain path.
     */
    private fun loadKiteShapes(task: LoadTask, kite: Convex, rope1: Path, rope2: Path, e: TaskEvent) {
        val store = task.store
        kite.shape = store.getShape("rhomb_classic")
        rope1.shape = store.getShape("rope1")
        rope2.shape = store.getShape("rope2")
    }

    /**
     * Clears what an earlier onActorStart and buildRopes left behind, disposing every tracked
     * actor.
     */
    override fun initialize() {
        super.initialize()
        joints.clear()
        for (a in actors) a.dispose()
        actors.clear()
        villageLandscape.release()
    }

    /**
     * Undoes buildRopes and clears ropesBuilt, so a later state 2000 can build the ropes again.
     */
    private fun resetRopes() {
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.visible = false
        freeRopeActor2.visible = false
        freeRopeActor1.visible = false
        ropeActor.visible = false
        ropesBuilt = false
    }

    override fun enter() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        // With flag 1 the actor is placed at route node 2, and commands 18 and 501 are skipped.
        if (testFlag(1)) {
            val pivot = routeGraph.getNode(2).position
            actor.worldX = pivot.coords[0]
            actor.worldZ = pivot.coords[1]
            scheduleCmd(2002)
        } else {
            scheduleCmd(18)
            scheduleCmd(2002)
            scheduleCmd(501)
        }
        addCmd(502, 0)
        scheduleCmd(2000)
        super.enter()
    }

    private fun buildRopes() {
        // The guard keeps repeated 2000 states from adding shapes and joints twice.
        if (ropesBuilt) return
        ropesBuilt = true
        val kite = kiteActor.content as Convex
        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)
        val pos1 = spineActor.getBoneWorldPosition("object_l")
        // v is the world position of the kite's tail point (index 2), rotated by the kite's
        // current rotation.
        val v = kiteActor.worldPositionXY.plus(kite.points[2].rotate(kiteActor.rotation))
        val rope = ropeActor.content as Path
        for (i in 0..14) {
            // Lays the 15 rope points evenly from the hand bone to the tail; at i = 7 the fraction
            // is 0.5, the midpoint.
            rope.points[i] = pos1 + ((v - pos1) * (i / 14f))
        }
        ropeActor.visible = true
        // The returned joint ids are kept so their length can be ramped later.
        joints.addAll(ropeActor.addRopeShape(rope.length, 0.1f, Vector2(0f, 10f), 0f, true, true))
        // Ties index 14, the last rope point, to the kite's tail.
        kiteActor.addJointBall(ropeActor, 0, 14, kite.points[2], Vector2(0f, 0f))

        val freeRope1 = freeRopeActor1.content as Path
        // Each free rope starts with all its points on the tail and is twice the main rope's
        // length.
        freeRope1.points.fill(v)
        freeRopeActor1.visible = true
        joints.addAll(freeRopeActor1.addRopeShape(rope.length * 2f, 0.1f, Vector2(0f, 18f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kite.points[2], Vector2(0f))

        val freeRope2 = freeRopeActor2.content as Path
        freeRope2.points.fill(v)
        freeRopeActor2.visible = true
        joints.addAll(freeRopeActor2.addRopeShape(rope.length * 2f, 0.1f, Vector2(0f, 12f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kite.points[2], Vector2(0f))
    }

    /**
     * Applies the same factor to every stored joint; with no joints built it does nothing.
     */
    private fun setJointLengthFactor(f: Float) {
        val world = PhysicsEngine.getManager().world
        for (j in joints) {
            world.setJointLengthFactor(j, f)
        }
    }

    override fun onCommandsEmpty() {
        // After more than 18 seconds the queue includes 2001, which reels the ropes in; otherwise
        // the scene keeps going.
        if (elapsed > 18f) {
            scheduleCmd(8)
            addCmd(14, 2)
            scheduleCmd(2001)
            scheduleCmd(18)
            scheduleCmd(500)
            scheduleCmd(5)
        } else {
            scheduleCmd(9)
            addCmd(14, 9)
            addCmd(14, 3)
        }
    }

    override fun setState(newState: Int, param: Int) {
        if (DebugFlags.DEBUG) {
            if (isDebug()) {
                p("===${container.name}.setState(${getCmdName(newState)}, $param)")
            }
        }
        // Codes below 2000 belong to the base class; only 2000 to 2002 are handled here.
        if (newState < 2000) {
            super.setState(newState, param)
            return
        }
        setCurrentState(newState)
        setStateParam(param)
        when (newState) {
            2000 -> {
                stateTime = 0f
                buildRopes()
                // Joints start at zero length and updateFrame stretches them.
                setJointLengthFactor(0f)
                playAnimation(0, "stand", true)
            }
            2001 -> {
                stateTime = 0f
                playAnimation(0, "stand", true)
            }
            2002 -> {
                kiteActor.visible = true
                // Once the kite is shown, control passes to base state 3.
                super.setState(3, 0)
            }
        }
    }

    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        val dtSec = dt / 1000f

        when (state2) {
            2000 -> {
                stateTime += dtSec
                // Length factor ramps linearly from 0 to 1 over five seconds, e.g. stateTime 2.5
                // gives 0.5, and clamps at 1 afterwards.
                setJointLengthFactor(min(max(stateTime / 5f, 0f), 1f))
                val done = stateTime >= 5f
                // done is computed this frame, so the lambda reports a fixed value.
                moveUntil(dtSec) { done }
            }
            2001 -> {
                stateTime += dtSec
                // Reverse ramp; at stateTime 1 the factor is 0.8.
                setJointLengthFactor(1f - min(max(stateTime / 5f, 0f), 1f))
                // Ropes are removed only after the full five seconds of shrinking.
                if (ropesBuilt && stateTime >= 5f) {
                    resetRopes()
                }
                var finished = false
                if (!ropesBuilt) {
                    val pos1 = spineActor.getBoneWorldPosition("center_obj")
                    val s = -DirectionUtil.getSide(actor.direction)
                    val a = MAX_TILT * s
                    // k = exp(-4 dt) makes the easing independent of frame rate: at dt 0.016 s k
                    // is about 0.938, so the remaining offset shrinks by about 6 percent per
                    // frame.
                    val k = exp((-4f * dtSec).toDouble()).toFloat()
                    kiteActor.worldX = pos1.coords[0] + (kiteActor.worldX - pos1.coords[0]) * k
                    kiteActor.worldY = pos1.coords[1] + (kiteActor.worldY - pos1.coords[1]) * k
                    kiteActor.rotation = MathUtil.lerpAngle(a, kiteActor.rotation, k)
                    // The move finishes once position is within 1 unit of the bone and rotation
                    // within 1 of zero.
                    finished = abs(kiteActor.worldX - pos1.coords[0]) < 1f &&
                        abs(kiteActor.worldY - pos1.coords[1]) < 1f &&
                        abs(kiteActor.rotation - 0f) < 1f
                }
                moveUntil(dtSec) { finished }
            }
        }

        if (ropesBuilt) {
            val v = villageLandscape.context.wind
            val world = PhysicsEngine.getManager().world
            world.setWind(landscape.wind.y, v * 50f, 0f)
            val anchor = spineActor.getBoneWorldPosition("object_l")
            // Pins body 0 of the main rope to the hand bone every frame, so the rope follows the
            // animation.
            world.setBodyPosition(ropeActor.physicsBody[0].toLong(), anchor.coords[0], anchor.coords[1])

            // Wrap the rotation into [-PI, PI)
            var diff = (kiteActor.rotation + 3.1415927f) % 6.2831855f
            if (diff < 0f) diff += 6.2831855f
            diff -= 3.1415927f
            // Maps the wrapped angle to sign(d) times (PI/2 - |d|); rotation 0 gives 0 torque, 1.0
            // gives about 0.571 and torque 51.4, and 2.0 gives about -0.429 and torque -38.6.
            diff = sign(diff) * (1.5707964f - abs(diff))
            val torque = diff * 90f
            kiteActor.applyTorque(torque)
        } else {
            // During 2001 the easing above moves the kite, so it is not snapped here.
            if (state2 != 2001) {
                val pos1 = spineActor.getBoneWorldPosition("center_obj")
                kiteActor.worldX = pos1.coords[0]
                kiteActor.worldY = pos1.coords[1]
                kiteActor.worldZ = actor.worldZ
                // The kite faces opposite the side returned for the actor's direction, tilted by
                // MAX_TILT.
                kiteActor.rotation = MAX_TILT * -DirectionUtil.getSide(actor.direction)
            }
        }

        for (a in actors) {
            // Copies the actor's color transform to every tracked actor, so kite and ropes are
            // tinted like grandpa.
            ColorTransformUtil.copy(actor.content.requestColorTransform(), a.content.requestColorTransform())
        }
    }

    override fun onActorStart() {
        super.onActorStart()

        val kitePoints = arrayOf(
            Vector2(0f, -33f),
            Vector2(22f, 0f),
            Vector2(0f, 60f),
            Vector2(-22f, 0f)
        )
        val kite = Convex()
        kite.color = 0xffffff
        kite.setPoints(kitePoints)
        // The UVs fit the kite's bounding box: y runs from -33 to 60, a span of 93, so the side
        // points at y 0 map to 33/93 = 0.3548387.
        kite.setUvs(arrayOf(
            Vector2(0.5f, 0f),
            Vector2(1f, 0.3548387f),
            Vector2(0.5f, 1f),
            Vector2(0f, 0.3548387f)
        ))
        kiteActor = LandscapeActor(landscape, kite)
        container.addChild(kiteActor)
        this.actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.visible = false
        kiteActor.coordinateSpace = 1
        kiteActor.worldX = actor.worldX
        // Point 2 sits at y 60, so worldY is -360 and the tail starts at -300.
        kiteActor.worldY = -300f - kite.points[2].coords[1]
        kiteActor.worldZ = actor.worldZ
        kiteActor.rotation = 0f

        val ropePoints = ArrayList<Vector2>()
        for (i in 0..14) {
            val x = actor.worldX
            // 15 points going up from 50 above the actor in steps of 20, spanning 280 units;
            // buildRopes rewrites them.
            val y = actor.worldY - 50f - i * 20f
            ropePoints.add(Vector2(x, y))
        }
        val rope = Path()
        rope.color = 0xffffff
        rope.thickness = 1f
        rope.setSmoothing(4)
        rope.setPoints(ropePoints.toTypedArray())
        ropeActor = LandscapeActor(landscape, rope)
        container.addChild(ropeActor)
        this.actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.visible = false
        ropeActor.coordinateSpace = 1
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = actor.worldZ

        val freeRopePoints1 = ArrayList<Vector2>()
        for (i in 0..7) {
            val x = kiteActor.worldX + kite.points[2].coords[0]
            // The first free rope has 8 points 36 apart, the second 24 apart, both starting at the
            // tail.
            val y = kiteActor.worldY + kite.points[2].coords[1] + i * 36f
            freeRopePoints1.add(Vector2(x, y))
        }
        val freeRope1 = Path(true)
        freeRope1.color = 0xffffff
        freeRope1.thickness = 4f
        freeRope1.setSmoothing(4)
        freeRope1.setPoints(freeRopePoints1.toTypedArray())
        freeRopeActor1 = LandscapeActor(landscape, freeRope1)
        container.addChild(freeRopeActor1)
        this.actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.visible = false
        freeRopeActor1.coordinateSpace = 1
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = actor.worldZ

        val freeRopePoints2 = ArrayList<Vector2>()
        for (i in 0..7) {
            val x = kiteActor.worldX + kite.points[2].coords[0]
            val y = kiteActor.worldY + kite.points[2].coords[1] + i * 24f
            freeRopePoints2.add(Vector2(x, y))
        }
        val freeRope2 = Path(true)
        freeRope2.color = 0xffffff
        freeRope2.thickness = 4f
        freeRope2.setSmoothing(4)
        freeRope2.setPoints(freeRopePoints2.toTypedArray())
        freeRopeActor2 = LandscapeActor(landscape, freeRope2)
        container.addChild(freeRopeActor2)
        this.actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.visible = false
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = actor.worldZ

        val task = LoadTask(landscape.resourceRoot, villageLandscape.assetPath + "/kite", 4)
        // Shapes are assigned only when the task signals finish.
        task.onFinishSignal.add { e -> loadKiteShapes(task, kite, freeRope1, freeRope2, e) }
        task.start()
    }

    companion object {
        /**
         * Used as the kite's rest rotation in radians, signed by the facing side.
         */
        private const val MAX_TILT = 0.6981317f
    }
}
