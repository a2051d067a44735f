/*
 * Drives a cat character on top of WalkingActor by adding states numbered 1000 to 1014. setState
 * starts a Spine animation for each of these states, and doTick advances that state every tick;
 * most of them return to state 3 once track 0 is complete or empty. The tree states switch between
 * the cat's own actor and a skeleton attached to the world's "cat" slot, hiding one whenever the
 * other is shown. The z-move states store a start position, an offset and two curves in setState
 * that doTick reads back, so setState must run before the matching ticks. After every tick, worldZ
 * can be smoothed toward targetZ and is then clamped against the route graph.
 */
package app.cat

import app.actor.SpineActor
import n7.CurveModel as Curve
import math.MathUtil
import math.Vector2
import math.Vector3
import rs.core.log
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.scene.WalkingActor
import util.DirectionUtil
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

abstract class CatActor(actor: SpineActor) : WalkingActor("cat", actor) {

    /**
     * Both hold image-space values from toImageSpace2 and are set together only in states 1013 and
     * 1014; doTick converts them back through the camera.
     */
    private var startPosition = Vector2()
    private var moveOffset = Vector2()
    /**
     * Records whether the skeleton sits in the world slot, so setAttachedToBone ignores calls that
     * ask for the current state.
     */
    private var attached = false
    /**
     * Assigned only in states 1013 and 1014; reading them before either state has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var zMoveTransformX: Curve
    private lateinit var zMoveTransformZ: Curve
    /**
     * Captured in onActorStart from the tree idle pose; getIdleBonePosition depends on it, so
     * onActorStart must run before any detach.
     */
    private lateinit var idleBone38Pos: Vector2
    private val spine: SpineObject get() = spineObject
    private var animationScale = 1f
    /**
     * animationScale is private and only ever assigned 1, so timeScale stays 1 for this class.
     */
    override val timeScale: Float get() = animationScale
    /**
     * Order matters: state 1012 indexes this array by stateParam, indices 4 and 5 are used by the
     * z-move states, and getWalkAnimSet adds indices 0, 2 and 3.
     */
    private val animNames = arrayOf("idle/tree_up", "idle/tree_idle", "idle/tree_dwn", "idle/tree_dwn_turn", "walk/0-to-0_tree", "walk/0_tree-to-0")
    /**
     * zSmoothTimer and targetZ are written only through the protected setters at the end of the
     * class.
     */
    private var zSmoothTimer = 0f
    private var targetZ = 0f

    init {
        inertia = 1.0f
        walkSpeed = 60.0f
        runSpeed = 200.0f
        setFlipMode(WalkingActor.FlipMode.BY_ANIMATION)
        animationScale = 1.0f
        turnEnd = 0.55f
        defaultMix = 0.4f
        // Random.nextFloat() is in [0, 1), so each cat gets a multiplier in [0.9, 1.1).
        speedMultiplier = Random.nextFloat() * 0.2f + 0.9f
        transitionTime = 2.0f
        offsetDistance = 10.0f
    }

    /**
     * Sets the tree idle loop and updates the skeleton at zero time, so bone38 is read from that
     * pose before the base start logic runs; the actor begins hidden.
     */
    override fun onActorStart() {
        actor.visible = false
        spine.state.setAnimation(0, animNames[1], true)
        spine.update(0.0f)
        idleBone38Pos = spineActor.getBonePosition("bone38")
        super.onActorStart()
    }

    /** playAnimation with the queue flag under the name this class's callers give it. */
    private fun playAnimation(trackIndex: Int, name: String, loop: Boolean, checkTrack: Boolean): SpineTrackEntry? =
        playAnimation(trackIndex, name, loop, queue = checkTrack)

    /**
     * Takes bone38's current position, adds (5, -8) and scales the result by the container scale.
     * For example, a bone at (10, 20) with scale 2 gives (30, 24). It works on a copy, so the
     * value returned for the bone is not itself passed to add.
     */
    private fun getBone38Position(): Vector2 {
        val pos = spineActor.getBonePosition("bone38").copy()
        return pos.add(Vector2(5.0f, -8.0f)).mul(worldModel.container.scale)
    }

    /**
     * Gives the container position of "cat" minus the bone38 point captured at start, shifted by
     * (4, -14); this is where the standalone actor reappears on detach.
     */
    private fun getIdleBonePosition(): Vector2 {
        val idlePos = worldModel.container.getChildPosition("cat").sub(idleBone38Pos)
        return idlePos.add(Vector2(4.0f, -14.0f))
    }

    /**
     * Throws IllegalArgumentException when the world model has no Spine object, but only after the
     * early return and after attached has already been updated.
     */
    private fun setAttachedToBone(attach: Boolean) {
        if (attach == attached) return
        attached = attach
        val dob = worldModel.spineObject ?: throw IllegalArgumentException("Required value was null.")
        if (attach) {
            val pos = getBone38Position()
            // Passes this cat's own spine object to the slot, then hides the actor so the cat is
            // not drawn twice.
            dob.attachSkeletonToSlot("cat", "cat", 0.0f, -actor.scale / worldModel.view.scale, 0.0f, 0.0f, 0.0f, pos.values()[0], pos.values()[1], 0.0f, true, spine)
            actor.visible = false
        } else {
            // The position is set before the actor is shown and the slot skeleton removed, so the
            // cat reappears at the bone landing point.
            actor.setWorldPositionXY(getIdleBonePosition())
            actor.visible = true
            dob.removeSkeletonFromSlot("cat")
        }
    }

    /**
     * Acts only when locatePoint returns 2 and the projected second component is at least 0.1. It
     * can only lower worldZ, never raise it: worldZ 50 with a projection of 30 becomes 30.
     */
    private fun clampZToSurface() {
        val pos = worldPos
        if (routeGraph.locatePoint(pos) != 2) return
        val s = routeGraph.projectPoint(pos)
        if (s.values()[1] < 0.1f) return
        actor.worldZ = minOf(actor.worldZ, s.values()[1])
    }

    /**
     * Codes of 1000 and above are stored in currentState and stateParam before their animation
     * starts; lower codes go to the base class. Several branches recurse into setState(3).
     */
    override fun setState(state: Int, param: Int) {
        if (isDebug) {
            log("===${actor.name}.setState(${getCmdName(state)}, $param)")
        }
        if (state >= 1000) {
            currentState = state
            stateParam = param
            when (currentState) {
                1000 -> {
                    // For a facing sign of -1 or 1, (sign + 1) / 2 yields 0 or 1. When param
                    // already equals that value, no turn is played and the cat goes straight to
                    // state 3.
                    if (param == (DirectionUtil.sign(facingDirection) + 1) / 2) {
                        setState(3)
                    } else {
                        actor.visible = true
                        playAnimation(0, "$moveType/turn", false)
                    }
                }
                1001 -> {
                    // checkTrack is forwarded as queue = true, while walking starts at once.
                    playAnimation(0, "run/stop", loop = false, checkTrack = true)
                    startWalking()
                }
                1002 -> {
                    actor.visible = true
                    startRunning()
                    playAnimation(0, "run/start", loop = false, checkTrack = false)
                }
                1003 -> playAnimation(0, "idle/seat", loop = false, checkTrack = true)
                1004 -> playAnimation(0, "idle/jumping_butterfly", loop = false, checkTrack = true)
                1005 -> playAnimation(0, "idle/lies_down", loop = false, checkTrack = true)
                1006 -> {
                    playAnimation(0, "idle/rises", loop = false, checkTrack = true)
                    // All velocity components are cleared in place, so the rise starts from rest.
                    val v = velocity
                    v.values()[0] = 0.0f
                    v.values()[1] = 0.0f
                    v.values()[2] = 0.0f
                }
                1007 -> playAnimation(0, "idle/rubs", loop = false, checkTrack = true)
                1008 -> playAnimation(0, "idle/shakes_off", loop = false, checkTrack = true)
                1009 -> playAnimation(0, "idle/stretching", loop = false, checkTrack = true)
                1010 -> playAnimation(0, "idle/turn_back_and_back", loop = false, checkTrack = true)
                1011 -> playAnimation(0, "idle/yawns_in_profile", loop = false, checkTrack = true)
                1012 -> {
                    actor.visible = true
                    // stateParam indexes animNames directly, so it must be 0 to 5 or the array
                    // access throws. Param 1 attaches to the world slot and 2 detaches; other
                    // values only play the animation.
                    playAnimation(0, animNames[stateParam], false)
                    val sp = stateParam
                    if (sp == 1) {
                        setAttachedToBone(true)
                    } else if (sp == 2) {
                        setAttachedToBone(false)
                    }
                }
                1013 -> {
                    actor.visible = true
                    // A null entry throws, because the track duration is needed to normalize the
                    // curve keys.
                    val entry = playAnimation(0, animNames[4], false)
                        ?: throw IllegalStateException("Required value was null.")
                    val dur = entry.trackDuration
                    startPosition = toImageSpace2(actor.worldPositionXZ)
                    val endPos = toImageSpace2(routeGraph.getNode(8).position)
                    val lowVisualPath = routeGraph.getNode(5).position.add(Vector2(160.0f, 0.0f))
                    val offset = endPos.sub(toImageSpace2(lowVisualPath))
                    // moveOffset refers to the same vector, so the x flip on the next line also
                    // applies to it. The offset runs from a point 160 to the right of node 5 to
                    // node 8, in image space.
                    moveOffset = offset
                    // x is multiplied by minus the facing sign here, while state 1014 uses plus.
                    offset.values()[0] = offset.values()[0] * -DirectionUtil.sign(facingDirection)
                    // Curve keys are animation frames at 30 fps, normalized to the track duration
                    val startTime = 52 / 30.0f / dur
                    // For a 10 s track, startTime is 52/30/10 ≈ 0.173 and the X end key is
                    // 201/30/10 = 0.67.
                    zMoveTransformX = Curve(arrayOf(
                        Vector2(startTime, 0.35f),
                        Vector2(201 / 30.0f / dur, 0.9f)
                    ))
                    zMoveTransformZ = Curve(arrayOf(
                        Vector2(startTime, 0.0f),
                        Vector2(211 / 30.0f / dur, 1.0f)
                    ))
                }
                1014 -> {
                    actor.visible = true
                    val entry = playAnimation(0, animNames[5], false)
                        ?: throw IllegalStateException("Required value was null.")
                    val dur = entry.trackDuration
                    startPosition = toImageSpace2(actor.worldPositionXZ)
                    // Mirrors state 1013: the offset runs from node 8 to a point 130 to the right
                    // of node 5, and the X curve starts at 0.3 instead of 0.35.
                    val lowPt = routeGraph.getNode(5).position.add(Vector2(130.0f, 0.0f))
                    val highPt = routeGraph.getNode(8).position
                    val off = toImageSpace2(lowPt).sub(toImageSpace2(highPt))
                    moveOffset = off
                    off.values()[0] = off.values()[0] * DirectionUtil.sign(facingDirection)
                    val startTime = 52 / 30.0f / dur
                    zMoveTransformX = Curve(arrayOf(
                        Vector2(startTime, 0.3f),
                        Vector2(201 / 30.0f / dur, 0.9f)
                    ))
                    zMoveTransformZ = Curve(arrayOf(
                        Vector2(startTime, 0.0f),
                        Vector2(211 / 30.0f / dur, 1.0f)
                    ))
                }
            }
        } else {
            super.setState(state, param)
        }
    }

    /**
     * Supplies the names for the debug log in setState; unknown codes fall back to the base names.
     */
    override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            1000 -> "TURN"
            1001 -> "STOP_RUN"
            1002 -> "START_RUN"
            1003 -> "SIT"
            1004 -> "BUTTERFLY"
            1005 -> "LIE"
            1006 -> "GETUP"
            1007 -> "RUBS"
            1008 -> "SHAKE"
            1009 -> "STRETCH"
            1010 -> "LOOK_BACK"
            1011 -> "YAWN"
            1012 -> "ACTION"
            1013 -> "ZMOVE_TO_1"
            1014 -> "ZMOVE_FROM_1"
            else -> super.getCmdName(cmd)
        }
    }

    /**
     * Runs the base tick first, then the current custom state, then z smoothing and clamping. dt
     * is scaled by 0.001, so 16 becomes 0.016.
     */
    override fun doTick(dt: Long) {
        super.doTick(dt)
        val dtSec = dt * 0.001f
        // facingDirection 2 gives +1; any other value gives -1.
        val directionSign = if (facingDirection == 2) 1.0f else -1.0f

        when (currentState) {
            // Pushes toward zero velocity until the turn ends. After that, vx restarts at
            // moveSpeed times the new sign divided by transitionTime: with moveSpeed 60 and
            // transitionTime 2 that is ±30, further scaled by speedMultiplier when walking.
            1000 -> {
                applyForceVector(Vector3(0.0f), 4.0f, dtSec)
                val tracks = trackEntries
                val entry = tracks[0]
                if (entry == null || entry.isComplete) {
                    facingDirection = DirectionUtil.opposite(facingDirection)
                    val v = velocity
                    v.values()[0] = 0.0f; v.values()[1] = 0.0f; v.values()[2] = 0.0f
                    val vel = velocity
                    val speed = moveSpeed * DirectionUtil.sign(facingDirection) / transitionTime
                    vel.values()[0] = speed
                    if (moveType == "walk") {
                        val vx = velocity; vx.values()[0] = vx.values()[0] * speedMultiplier
                    }
                    updateFacing()
                    setState(3)
                }
            }
            1001 -> {
                // Drives toward moveSpeed in the facing direction with factor 4; state 1002 uses
                // factor 2.
                applyForce(Vector2(moveSpeed * directionSign, 0.0f), 4.0f, dtSec)
                val tracks = trackEntries
                val entry = tracks[0]
                if (entry == null || entry.isComplete) {
                    setState(3)
                }
            }
            1002 -> {
                applyForce(Vector2(moveSpeed * directionSign, 0.0f), 2.0f, dtSec)
                val tracks = trackEntries
                val entry = tracks[0]
                if (entry == null || entry.isComplete) {
                    setState(3)
                }
            }
            in 1003..1011 -> {
                // trackSpeed comes from getTrackSpeed. While it is positive the cat is driven at
                // that speed with transitionTime as the factor; otherwise it is driven toward zero
                // with factor 4.
                val ts = trackSpeed
                val rate = if (ts > 0.0f) transitionTime else 4.0f
                applyForce(Vector2(ts * directionSign, 0.0f), rate, dtSec)
                val tracks = trackEntries
                val entry = tracks[0]
                if (entry == null || entry.isComplete) {
                    setState(3)
                }
            }
            1012 -> {
                when (stateParam) {
                    0 -> {
                        val tracks = trackEntries
                        val entry = tracks[0]
                            ?: throw IllegalStateException("Required value was null.")
                        // % 1 keeps the normalized time in [0, 1) even if trackTime passes the
                        // duration.
                        val trackTime = entry.trackTime / entry.trackDuration % 1.0f
                        // Quartic ease-in toward the idle bone position
                        val transform = trackTime * (trackTime * trackTime * trackTime)
                        // The XY target comes from the idle bone point and the third component
                        // from node 8's second coordinate.
                        val targetPos = Vector3(getIdleBonePosition(), routeGraph.getNode(8).position.values()[1])
                        val worldPosition = actor.worldPosition
                        val diff = Vector3(
                            targetPos.values()[0] - worldPosition.values()[0],
                            targetPos.values()[1] - worldPosition.values()[1],
                            targetPos.values()[2] - worldPosition.values()[2]
                        )
                        val scaled = Vector3(diff.values()[0] * transform, diff.values()[1] * transform, diff.values()[2] * transform)
                        actor.worldPosition = Vector3(
                            worldPosition.values()[0] + scaled.values()[0],
                            worldPosition.values()[1] + scaled.values()[1],
                            worldPosition.values()[2] + scaled.values()[2]
                        )
                        val vel = velocity
                        // Velocity is multiplied by 0.7 on every tick while climbing up.
                        velocity = Vector3(vel.values()[0] * 0.7f, vel.values()[1] * 0.7f, vel.values()[2] * 0.7f)
                    }
                    2 -> {
                        val target = routeGraph.getNode(8).position
                        // exp(-dt) makes the decay depend on elapsed time: after 1 s of ticks
                        // about 37% of the gap to node 8 remains, and worldY decays toward 0.
                        val progress = exp(-dtSec * 1.0f)
                        val tx = target.values()[0]
                        actor.worldX = tx + (actor.worldX - tx) * progress
                        actor.worldY = (actor.worldY - 0.0f) * progress + 0.0f
                        val tz = target.values()[1]
                        actor.worldZ = tz + (actor.worldZ - tz) * progress
                    }
                }
                // Only the climb down (param 2) flips facing inside the block passed to
                // checkTrackEnd.
                checkTrackEnd(0, dtSec) {
                    // After climbing down, turn around
                    if (stateParam == 2) {
                        facingDirection = DirectionUtil.opposite(facingDirection)
                        updateFacing()
                    }
                }
            }
            1013, 1014 -> {
                val tracks = trackEntries
                val entry = tracks[0]
                    ?: throw IllegalStateException("Required value was null.")
                // Once complete, the cat returns to state 3; until then, its position follows the
                // two curves.
                if (entry.isComplete) {
                    setState(3)
                } else {
                    val landscape = landscapeView.getCamera()
                    val trackTime = entry.trackTime / entry.trackDuration % 1.0f
                    val zProgress = zMoveTransformZ.valueAt(trackTime)
                    // Z is interpolated in world space between the camera conversions of start Y
                    // and start Y plus offset. X is interpolated in image space and converted
                    // using the new worldZ, so Z must be set first.
                    val zFrom = landscape.toWorldZ(startPosition.values()[1])
                    val zTo = landscape.toWorldZ(startPosition.values()[1] + moveOffset.values()[1])
                    actor.worldZ = zFrom + (zTo - zFrom) * zProgress
                    val xProgress = zMoveTransformX.valueAt(trackTime)
                    val interpX = startPosition.values()[0] + moveOffset.values()[0] * xProgress
                    actor.worldX = landscape.toWorldX(interpX, actor.worldZ)
                }
            }
        }

        // This runs in any state while the timer is positive. At dt 0.016, exp(-0.032) keeps about
        // 96.9% of the gap to targetZ.
        if (zSmoothTimer > 0.0f) {
            zSmoothTimer -= dtSec
            val progress = exp(-dtSec * 2.0f)
            actor.worldZ = targetZ + (actor.worldZ - targetZ) * progress
        }
        // Runs last, so it limits whatever Z the state logic and smoothing produced.
        clampZToSurface()
    }

    /**
     * Only the two 45-degree walk animations yield a rotation animation, each in just one of the
     * fromDiagonal cases.
     */
    override fun getRotationAnimation(walkAnim: String, fromDiagonal: Boolean): String? {
        return when (walkAnim) {
            "walk/45" -> if (fromDiagonal) "$moveType/45_to_90" else null
            "walk/from_45" -> if (fromDiagonal) null else "$moveType/from_45_to_from_90"
            else -> null
        }
    }

    override fun findTurnAnimations(cur: String, next: String): Array<String>? {
        val fromAngle = getAnimationAngle(cur)
        val toAngle = getAnimationAngle(next)
        // A turn is skipped only when both angles are nonzero and differ by less than 90. Angles
        // 45 and 90 give null; 0 and 45 give the turn animation.
        return if (fromAngle != 0 && toAngle != 0 && abs(fromAngle - toAngle) < 90) null else arrayOf("$moveType/turn")
    }

    override fun getWalkAnimSet(): Set<String> {
        // Adds the tree up, tree down and tree down-turn animations; tree idle is not added.
        return super.getWalkAnimSet() + arrayOf(animNames[0], animNames[2], animNames[3]).toSet()
    }

    /**
     * Rules are checked in order and the first match wins. Any cur ending in /turn returns 0
     * unless it is walk/0 or run/0, and idle/seat to walk/start gives 0.3 only if walk/start is
     * not in walkAnimations.
     */
    override fun getTransitionMix(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") return 0.1f
        if (cur == "run/0" && next == "run/turn") return 0.1f
        if (cur.endsWith("/turn")) return 0.0f
        if (walkAnimations.contains(next)) return 0.4f
        if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
        if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
        if (cur == "walk/0" && next.startsWith("idle/")) return 0.25f
        if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
        if (cur == "idle/rubs" && next == "walk/0") return 0.1f
        if (next == animNames[2]) return 0.0f
        return super.getTransitionMix(cur, next)
    }

    override fun getTrackSpeed(): Float {
            // Returns 0 when track 0 has no entry or no animation name. With walkSpeed 60 and a
            // multiplier of 1, walk/stop gives 60 until 75% progress and 0 after that.
            val entry = spineObject.state.getCurrent(0) ?: return 0.0f
            val anim = entry.animationName ?: return 0.0f
            val prog = entry.trackTime / entry.trackDuration
            val speed = walkSpeed * speedMultiplier
            return when (anim) {
                "walk/stop" -> if (prog < 0.75f) speed else 0f
                "run/end" -> speed
                "idle/turn_back_and_back" -> if (prog > 0.8f) speed else 0f
                "idle/shakes_off" -> if (prog > 0.75f) speed else 0f
                "idle/rubs" -> if (prog > 0.5f) MathUtil.normalize(prog, 0.5f, 1.0f) * speed else 0f
                else -> super.getTrackSpeed()
            }
    }

    override fun doFinish() {
        super.doFinish()
        // Detaches after super.doFinish so no skeleton is left attached to the world slot once the
        // cat is removed.
        setAttachedToBone(false)
    }

    /**
     * Lets subclasses drive z smoothing: a positive timer makes doTick ease worldZ toward targetZ
     * until the timer runs out.
     */
    protected fun setTargetZ(z: Float) { targetZ = z }
    protected fun setZSmoothTimer(t: Float) { zSmoothTimer = t }

    companion object
}
