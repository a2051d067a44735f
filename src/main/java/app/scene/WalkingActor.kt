/*
 * Drives a Spine-skeleton actor around the village landscape from a FIFO queue of integer
 * (command, parameter) pairs, where each command number is entered as the state with the same
 * number. Each tick, doTick calls updateState. Move states push the actor toward a route node
 * through a force and velocity model whose on-screen speed depends on how far the heading turns
 * into depth, while timer, door and barrier states wait. Ending a state calls setState(3), which
 * pops the next command or asks the command provider or onCommandsEmpty for more. Heading changes
 * chain turn, rotation and transition clips on track 0, which are recorded in trackAnimNames and
 * trackEntries.
 */
package app.scene

import app.actor.SpineActor
import app.core.AppContext
import app.core.DebugFlags
import util.DirectionUtil
import events.EventBus
import hash.NameHash
import landscape.LandscapeView
import app.scene.HomeLandscape
import app.scene.HomeLandscape as VillageLandscape
import app.scene.VillageLifePart
import app.scene.VillageLifePart as Village
import math.MathUtil
import math.RgbaColor
import math.Vector2
import math.Vector3
import route.RouteGraph
import rs.core.info
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import ixnovio.SpinePairSync
import app.weather.WeatherState
import sound.SoundEffect
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * The script controls spineActor for its whole life. flags is a bit set tested by hasFlag, and id
 * appears only in the start and finish log lines.
 */
abstract class WalkingActor(
    val id: String,
    protected val spineActor: SpineActor,
    protected val flags: UInt
) : ActorScript(spineActor) {

    /**
     * Builds a walker with no flag bits, so every hasFlag call on it returns false.
     */
    constructor(id: String, spineActor: SpineActor) : this(id, spineActor, 0u)

    /**
     * Becomes true when applyDirectionAnim falls back to walk_normal, walk_flip or the default
     * walk clip. While it is set, updateState never mirrors the move force, even if a walk
     * transition clip is current.
     */
    private var plainWalk = false

    /**
     * Seconds summed from tick deltas. doTick returns before adding them until the skeleton has
     * loaded, so this counts loaded ticks only.
     */
    protected var elapsedTime = 0f
        private set

    /**
     * Countdown in milliseconds for IDLE (2) and DELAY (4), loaded from the command parameter.
     * updateState lowers it by at most 50 per tick and returns to state 3 once it reaches zero or
     * below.
     */
    protected var timerMs = 0L

    /**
     * Parameter of the state now running. For the move states it is the target route node id,
     * which updateState and getRemainingTime read again on every call.
     */
    protected var stateParam = 0

    /**
     * The pair most recently popped by startNextCommand. It stays unset until the first pop, and
     * reading it before then throws.
     */
    protected lateinit var currentCmd: Pair<Int, Int>

    /**
     * Slack in image-space units. With INERTIA on and another MOVE (1, 10 or 11) still queued, a
     * move step counts as reached this far short of its target. It starts at 0.
     */
    private var brakingDistance = 0f
    /**
     * When true, applyRouteStep refuses any step that would flip the facing, and that step is
     * skipped. MOVE (1) and MOVE_RANDOM_OFFSET (10) clear it, and SET_DISABLE_TURNS (17) sets it.
     */
    private var turnsDisabled = false

    /**
     * While true, getTransitionMix returns 0, so the next clip cuts in without a mix.
     * runTransitionAnimations raises it around a single playAnimation call and lowers it again.
     */
    protected var skipMix = false

    /**
     * Radius given to Vector2.random when state 10 picks a fresh moveOffset for each step.
     */
    private var randomOffsetRadius = 0f
    /**
     * Milliseconds since the last debug-trail sample. doTick samples every 200 ms and then resets
     * it.
     */
    private var traceTimer = 0L

    /**
     * Together with DebugFlags.debug, this turns on the detailed track and route logging for this
     * actor.
     */
    protected var debug = false

    /**
     * Set by updateTurnFlags when the skeleton has walk/turn or walk/0_to_45. It gates the
     * turn-chain branch of applyRouteStep.
     */
    private var hasTurnAnims = false
    /**
     * Set by updateTurnFlags when the skeleton has walk/45 or walk/from_45. It gates the
     * angle-specific clip choice in applyDirectionAnim and the rotations in flipTo.
     */
    private var hasFlipAnims = false
    /**
     * Extra downward force that the next applyForceVector step adds while gravity is on; that same
     * step then clears it.
     */
    private var fallSpeed = 0f

    /**
     * When set, it is updated once per tick after the approach checks and disposed in doFinish.
     */
    protected var collisionArea: SpinePairSync? = null

    /**
     * startNextCommand calls this instead of onCommandsEmpty whenever the queue runs dry.
     * EXTRACT_AI (20) or removeCommandProvider clears it.
     */
    private var commandProvider: ((WalkingActor) -> Unit)? = null

    override val actor: SpineActor get() = spineActor
    protected val landscapeView: LandscapeView = spineActor.landscapeView
    /**
     * The village content container. Trace lines, skeletons requested by name and approach targets
     * are all looked up among its children by name hash.
     */
    protected val container: Container = getVillage().getContentContainer()
    protected val spineObject: SpineObject = actor.content as SpineObject
    protected val weather: WeatherState = landscapeView.getContext().getWeather()
    /**
     * Attachment requests keyed by actor name. obj stays null until the skeleton has been
     * attached.
     */
    protected val attachments = HashMap<String, Attachment>()
    /**
     * Global speed factor. It multiplies every clip's time scale in playAnimation and the
     * on-screen speed in applyForceVector.
     */
    protected open val timeScale: Float = 1f
    private val rotationTimeScale = 1f

    /**
     * Created on first use and seeded with the current time plus this object's hash code.
     */
    protected open val random: Random by lazy { Random(AppContext.getTimeMs() + hashCode()) }

    /**
     * State 21 (BARRIER) ends only once every actor in this set is in state 21. The set keeps
     * insertion order, and callers fill it.
     */
    val barrierGroup: MutableSet<WalkingActor> = LinkedHashSet()

    /**
     * Starts at 3 (THINKING in getCmdName). Outside code can read it, but only this class and its
     * subclasses can assign it.
     */
    var state: Int = 3
        protected set

    /**
     * FIFO queue of (command, parameter) pairs. addCmd appends, while insertCmd and addRouteToNode
     * with first = true put pairs at the front.
     */
    private val commands: MutableList<Pair<Int, Int>> = ArrayList()
    /**
     * INERTIA by default. It decides how applyForceVector turns force into velocity and whether
     * brakingDistance applies.
     */
    private var inertiaMode = InertiaMode.INERTIA

    /**
     * Graph used for every node lookup and path search. frontPath is cut from the graph present at
     * construction, so setRouteGraph does not change it later.
     */
    @set:JvmName("routeGraphValue")
    var routeGraph: RouteGraph = getVillage().getRouteGraph()
        protected set

    /**
     * Facing, as 1 or 2. applyRouteStep picks 2 when the target lies to the right of the actor on
     * screen and 1 otherwise, and DirectionUtil.toSign turns it into a sign for forces.
     */
    var direction = 1
        protected set

    /**
     * World position at the start of the current move step. applyRouteStep resets it on each step,
     * and updateState measures progress from it in image space.
     */
    private var moveStart = Vector2(0f)

    /**
     * Multiplies walk clip playback in getTrackTimeScale, the walk force in getTrackSpeed and the
     * push given after a walk/turn.
     */
    protected var walkTimeScale = 1f

    /**
     * Extra playback factor, on top of walkTimeScale, for the eight walk angle-change clips only.
     */
    private var turnTimeScale = 1f

    /**
     * Prefix for every movement clip name. startWalking sets it to walk and startRunning sets it
     * to run.
     */
    protected open var moveType: String = "walk"

    /**
     * Added to the target node's position on each move step. States 12 and 13 set its x and z from
     * their parameter, 10 randomizes it and 1 zeroes it, while 11 and 22 keep it.
     */
    private var moveOffset = Vector2(0f)

    // Path along the front edge; actors are kept from walking in front of it.
    private val frontPath: RouteGraph = routeGraph.subGraph(listOf(9, 34, 2, 3))

    /**
     * Recent world positions for the debug trace, capped at 30. It is filled only when a trace
     * line exists.
     */
    private val trail: MutableList<Vector2> = ArrayList()

    // Optional debug line named "<actor>_trace" that shows the recent path.
    private val trace: Polyline? by lazy {
        // The line is looked up once, by the hash of the actor's name plus _trace. When no such
        // line exists, null is cached and tracing stays off.
        val hash = NameHash.of(actor.getName() + "_trace")
        container.getChildren().firstOrNull { it.nameHash == hash } as? Polyline
    }

    /**
     * getWorldPos subtracts this from the actor's world x and z, and applyForceVector adds it back
     * when writing a position. Only this class can assign it.
     */
    protected var cameraOffset = Vector2(0f)
        private set

    /**
     * World velocity as (x, vertical y, z). applyForceVector reads it and replaces it on every
     * step.
     */
    protected var velocity = Vector3(0f)

    /**
     * Current travel speed. startWalking copies walkSpeed into it and startRunning copies
     * runSpeed; applyRouteStep uses it for the push after a walk/turn.
     */
    @get:JvmName("moveSpeedValue") @set:JvmName("moveSpeedValue")
    protected var moveSpeed = 100f
    protected var walkSpeed = 100f
    protected var runSpeed = 200f
    private var maxSpeed = 50f
    /**
     * Screen speed factor for movement straight across the screen. applyForceVector blends it
     * toward diagonalSpeedFactor and then sideSpeedFactor as the heading turns into depth, and
     * getRemainingTime divides by it.
     */
    private var straightSpeedFactor = 54.687496f
    private var diagonalSpeedFactor = 20f
    private var sideSpeedFactor = 20f
    private var flipMode = FlipMode.BY_DIRECTION
    /**
     * Divides impulses and the turn push. In INERTIA mode it also scales drag, so a larger mass
     * slows down sooner.
     */
    protected var mass = 2f
    protected var transitionTime = 1f
    protected var acceleration = 1f
    protected var speedMultiplier = 1f
    /**
     * When false, applyForceVector adds no downward force and skips the ground landing check.
     */
    private var gravityEnabled = true

    /**
     * For each Spine track 0 to 4, these hold the last entry playAnimation started and the
     * unmapped name it was asked for. An empty name means nothing is recorded, which playAnimation
     * and stopAnimation treat specially.
     */
    val trackEntries = arrayOfNulls<SpineTrackEntry>(5)
    val trackAnimNames = arrayOf("", "", "", "", "")

    /**
     * Each tick, for any pair whose first entry is the current track-0 entry, the second entry's
     * track time is set to match. setState clears this list on every state change.
     */
    protected val trackSyncPairs = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val approaches: MutableList<ApproachData> = ArrayList()
    /**
     * Fixed clip names that always use the walk/ prefix. While one of them is current on track 0,
     * runTransitionAnimations plays the next clip directly without a mix, and updateState may
     * mirror the move force.
     */
    protected val walkTransitionAnims: List<String> = listOf(
        "walk/0_to_45", "walk/0_to_from_45", "walk/0_to_90", "walk/0_to_from_90",
        "walk/45_to_0", "walk/45_to_90", "walk/90_to_0", "walk/90_to_45",
        "walk/from_45_to_0", "walk/from_45_to_from_90", "walk/from_90_to_0",
        "walk/from_90_to_from_45"
    )

    init {
        // The script runs on its landscape's frames.
        setTicker(landscapeView.renderer.ticker)
    }

    companion object {
        /**
         * States 1, 10, 11 and 22 are the ones that steer toward a route node on every tick.
         */
        fun isMoveState(state: Int): Boolean = listOf(1, 10, 11, 22).contains(state)

        /**
         * Commands and states share one numbering, because a popped command is entered as the
         * state with the same number.
         */
        fun isMoveCommand(cmd: Int): Boolean = isMoveState(cmd)
    }

    // ----- inner classes -----

    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    ) {
        val isDiscardSlot: Boolean get() = discardSlot

        @JvmName("setSlotFn") fun setSlot(value: String) { slot = value }

        @JvmName("setBoneFn") fun setBone(value: String) { bone = value }
    }

    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineActor? = null,
        val distance: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    ) {
        /**
         * Builds an approach with no cached actor, using radius as the trigger distance.
         */
        constructor(actorName: String, radius: Float) : this(actorName, null, radius)

        /**
         * updateApproaches compares its square with the squared distance, so a negative value acts
         * like its absolute value.
         */
        val dist: Float get() = distance

        @JvmName("getCachedActorFn") fun getCachedActor(): SpineActor? = cachedActor
    }

    /**
     * INERTIA integrates velocity with drag. NO_INERTIA sets the velocity straight from the force
     * on each step.
     */
    enum class InertiaMode { INERTIA, NO_INERTIA }
    /**
     * Chooses where applyForceVector reads the turn angle for its speed factor: from the heading
     * on screen, or from the angle of the clip on track 0.
     */
    enum class FlipMode { BY_DIRECTION, BY_ANIMATION }

    /** The flip modes under the name some callers use. */
    object SpeedMode {
        val BY_DIRECTION = FlipMode.BY_DIRECTION
        val BY_ANIMATION = FlipMode.BY_ANIMATION
    }

    // ----- abstract -----

    abstract fun onCommandsEmpty()

    // ----- setters -----

    protected fun setBrakingDistance(value: Float) { brakingDistance = value }

    protected fun setTurnsDisabled(value: Boolean) { turnsDisabled = value }

    protected fun setMoveStart(value: Vector2) { moveStart = value }

    protected fun setMoveOffset(value: Vector2) { moveOffset = value }

    protected fun setMaxSpeed(value: Float) { maxSpeed = value }

    protected fun setStraightSpeedFactor(value: Float) { straightSpeedFactor = value }

    protected fun setDiagonalSpeedFactor(value: Float) { diagonalSpeedFactor = value }

    protected fun setSideSpeedFactor(value: Float) { sideSpeedFactor = value }

    protected fun setFlipMode(value: FlipMode) { flipMode = value }

    protected fun setGravityEnabled(value: Boolean) { gravityEnabled = value }

    fun setInertiaMode(value: InertiaMode) { inertiaMode = value }

    // ----- open methods -----

    open fun onActorStart() {}

    /**
     * Called once each time the target moves from outside its distance to inside it, before
     * approachCount is incremented.
     */
    protected open fun onApproach(data: ApproachData) {}

    /**
     * Called from updateDirection only when the skeleton's direction really changed.
     */
    protected open fun onChangeDirection(animated: Boolean = true) {}

    /**
     * Called after a move step reaches its node (after the snap in state 22), just before the next
     * command is taken.
     */
    protected open fun onRouteStepDone(nodeId: Int) {}

    /** When the script has finished and the actor leaves (the dog lets go of its stick). */
    protected open fun doDispose() {}

    /** Animations that play once rather than loop (the callers give the loop flag as well). */
    protected open fun getOneShotAnimations(): Set<String> = emptySet()

    /**
     * Last fallback clip in applyDirectionAnim; if the skeleton lacks it, that method throws.
     */
    protected open fun getDefaultWalkAnim(): String = moveType

    /**
     * Sideways force that updateState adds perpendicular to travel, signed by direction. A value
     * of 0 keeps the push aimed straight at the target.
     */
    protected open fun getSpeedFactor(): Float = 0f

    /**
     * Applied to every name before it reaches Spine. trackAnimNames keeps the unmapped names, and
     * the reuse check in playAnimation compares the mapped forms.
     */
    protected open fun mapAnimName(name: String): String = name

    /**
     * Only findTurnAnimations consults it. Returning false sends applyRouteStep to flipTo instead
     * of a turn chain.
     */
    protected open fun canTransition(curMove: String, nextMove: String): Boolean = true

    /**
     * These names count as a straight, 0-degree pose for the turn, transition and rotation
     * lookups. Walk and run variants both count, whatever moveType is.
     */
    protected open fun getWalkAnimSet(): Set<String> =
        createMoveAnimSet("walk") + createMoveAnimSet("run")

    private fun createMoveAnimSet(prefix: String): Set<String> = setOf(
        "$prefix/turn", "$prefix/start", "$prefix/stop", "$prefix/end",
        "$prefix/finish", "$prefix/stay", "stand", "$prefix/default", "$prefix/0", "rotation/0"
    )

    /**
     * Forward force for move states, read from the clip on track 0. Any /turn clip, the stop, end
     * and finish clips of moveType, and rotation/0 give 0. Walk clips and the default walk clip
     * give walkSpeed times walkTimeScale, and run clips give runSpeed.
     */
    protected open fun getTrackSpeed(): Float {
        val current = spineObject.getState().getCurrent(0)
        if (current != null) {
            val animationName = current.getAnimationName()
            if (animationName != null && !animationName.contains("/turn")) {
                if (listOf("$moveType/end", "$moveType/finish", "$moveType/stop", "rotation/0")
                        .contains(animationName)
                ) return 0f
                // Reached only by names that are neither walk clips nor the default walk clip. The
                // end list above is checked first, so when moveType is run, run/end gives 0 rather
                // than runSpeed.
                if (!animationName.startsWith("walk") && animationName != getDefaultWalkAnim()) {
                    if (animationName.startsWith("run")) return runSpeed
                    val progress = current.getTrackTime() / current.getTrackDuration()
                    // rotation/45 and rotation/from_45 push hardest at their ends and not at all
                    // midway. Progress 0.25 gives abs(0.25 - 0.5) * 2 = 0.5, and progress 0.5
                    // gives 0. Every other clip gives 0.
                    if (!listOf("rotation/45", "rotation/from_45").contains(animationName)) return 0f
                    return abs(progress - 0.5f) * 2f
                }
                return walkSpeed * walkTimeScale
            }
        }
        return 0f
    }

    /**
     * Playback factor per clip, which playAnimation then multiplies by timeScale. The eight walk
     * angle-change clips get walkTimeScale times turnTimeScale, other walk/ clips on track 0 get
     * walkTimeScale, rotation/ clips get rotationTimeScale, and everything else gets 1.
     */
    protected open fun getTrackTimeScale(trackIndex: Int, name: String): Float =
        if (listOf(
                "walk/0_to_45", "walk/45_to_0", "walk/45_to_90", "walk/90_to_45",
                "walk/0_to_from_45", "walk/from_45_to_0", "walk/from_45_to_from_90",
                "walk/from_90_to_from_45"
            ).contains(name)
        ) {
            walkTimeScale * turnTimeScale
        } else if (name.startsWith("walk/") && trackIndex == 0) {
            walkTimeScale
        } else if (name.startsWith("rotation/")) {
            rotationTimeScale
        } else {
            1f
        }

    /**
     * Mix time from the recorded clip cur to next. It is 0 while skipMix is set, when leaving a
     * _flip_ clip of moveType, or between two rotation clips; otherwise it is 0.25.
     */
    protected open fun getTransitionMix(cur: String, next: String): Float = when {
        skipMix -> 0f
        cur.startsWith("$moveType/") && cur.contains("_flip_") -> 0f
        cur.startsWith("rotation/") && next.startsWith("rotation/") -> 0f
        else -> 0.25f
    }

    /**
     * Rotation clip for flipping from walkAnim toward the up or down side. Straight clips rotate
     * only upward, via rotation/0. The 45 clip rotates upward via rotation/45 or rotation/0, and
     * from_45 rotates downward via rotation/from_45 or rotation/0. Any other case yields null,
     * which flipTo and playRotation read as no rotation on that side.
     */
    protected open fun getRotationAnimation(walkAnim: String, isUp: Boolean): String? {
        var result: String? = null
        if (getWalkAnimSet().contains(walkAnim)) {
            if (isUp) result = "rotation/0"
        } else if (walkAnim == "$moveType/45") {
            if (isUp) {
                result = if (spineObject.getState().hasAnimation("rotation/45")) "rotation/45" else "rotation/0"
            }
        } else if (walkAnim == "$moveType/from_45" && !isUp) {
            result = if (spineObject.getState().hasAnimation("rotation/from_45")) "rotation/from_45" else "rotation/0"
        }
        return result
    }

    /**
     * Picks the clip for a heading that is angle degrees from the screen's horizontal. Below 20 it
     * is straight, from 20 to under 60 it is the 45 clip, and from 60 up it is the 90 clip, with
     * from_ variants when isUp is false. Example: angle 30, isUp true and moveType walk give
     * walk/45.
     */
    protected open fun pickDirectionAnim(angle: Float, isUp: Boolean): String {
        var anim: String? = null
        if (isUp) {
            if (!(angle < 20f)) {
                anim = if (angle < 60f) "$moveType/45" else "$moveType/90"
            }
        } else if (!(angle < 20f)) {
            anim = if (angle < 60f) "$moveType/from_45" else "$moveType/from_90"
        }
        // A straight heading, or a missing angle clip, falls back to the first existing clip among
        // moveType/0, moveType/moveType and moveType/default, else walk/0.
        if (anim == null || !spineObject.getState().hasAnimation(anim)) {
            anim = when {
                spineObject.getState().hasAnimation("$moveType/0") -> "$moveType/0"
                spineObject.getState().hasAnimation("$moveType/$moveType") -> "$moveType/$moveType"
                spineObject.getState().hasAnimation("$moveType/default") -> "$moveType/default"
                else -> "walk/0"
            }
        }
        // walk/0 is returned even when the skeleton lacks it, after logging.
        if (!spineObject.getState().hasAnimation(anim)) {
            severe("=== ${actor.getName()}: can't find \"$anim\". Animation can look weird")
        }
        return anim
    }

    /**
     * Picks the clip that flips facing between compatible angles. A straight walk to another
     * straight walk plays moveType/turn, and 45 to 45 plays the _to_flip_ clip. It returns null
     * when canTransition refuses or no pair is listed, and applyRouteStep then falls back to
     * flipTo.
     */
    protected open fun findTurnAnimations(cur: String, next: String): Array<String>? {
        if (!canTransition(cur, next)) return null
        return when {
            getWalkAnimSet().contains(cur) -> when {
                getWalkAnimSet().contains(next) -> arrayOf("$moveType/turn")
                next == "$moveType/90" -> arrayOf("$moveType/0_to_90")
                next == "$moveType/from_90" -> arrayOf("$moveType/0_to_from_90")
                else -> null
            }
            cur == "$moveType/45" -> when {
                next == "$moveType/45" -> arrayOf("$moveType/45_to_flip_45")
                else -> null
            }
            cur == "$moveType/from_45" -> when {
                next == "$moveType/from_45" -> arrayOf("$moveType/from_45_to_flip_from_45")
                else -> null
            }
            cur == "$moveType/90" -> when {
                next == "$moveType/45" -> arrayOf("$moveType/90_to_flip_45")
                next == "$moveType/from_45" -> arrayOf("$moveType/90_to_0")
                else -> null
            }
            cur == "$moveType/from_90" -> when {
                next == "$moveType/45" -> arrayOf("$moveType/from_90_to_0")
                next == "$moveType/from_45" -> arrayOf("$moveType/from_90_to_flip_from_45")
                else -> null
            }
            else -> null
        }
    }

    /**
     * Chain of clips that turns the heading from cur to next on the same facing. Two-clip chains
     * pass through the straight pose; for example, 90 to from_90 plays 90_to_0 and then
     * 0_to_from_90. It returns null when no chain is listed, which includes cur equal to next.
     */
    protected open fun findTransitionAnims(cur: String, next: String): Array<String>? {
        val walkAnims = getWalkAnimSet()
        return when {
            walkAnims.contains(cur) -> when {
                next == "$moveType/45" -> arrayOf("$moveType/0_to_45")
                next == "$moveType/from_45" -> arrayOf("$moveType/0_to_from_45")
                next == "$moveType/90" -> arrayOf("$moveType/0_to_90")
                next == "$moveType/from_90" -> arrayOf("$moveType/0_to_from_90")
                else -> null
            }
            cur == "$moveType/45" -> when {
                walkAnims.contains(next) -> arrayOf("$moveType/45_to_0")
                next == "$moveType/90" -> arrayOf("$moveType/45_to_90")
                next == "$moveType/from_45" -> arrayOf("$moveType/0_to_from_45")
                next == "$moveType/from_90" -> arrayOf("$moveType/0_to_from_90")
                else -> null
            }
            cur == "$moveType/from_45" -> when {
                walkAnims.contains(next) -> arrayOf("$moveType/from_45_to_0")
                next == "$moveType/from_90" -> arrayOf("$moveType/from_45_to_from_90")
                next == "$moveType/45" -> arrayOf("$moveType/0_to_45")
                next == "$moveType/90" -> arrayOf("$moveType/0_to_90")
                else -> null
            }
            cur == "$moveType/90" -> when {
                next == "$moveType/from_90" -> arrayOf("$moveType/90_to_0", "$moveType/0_to_from_90")
                next == "$moveType/from_45" -> arrayOf("$moveType/90_to_0", "$moveType/0_to_from_45")
                walkAnims.contains(next) -> arrayOf("$moveType/90_to_0")
                next == "$moveType/45" -> arrayOf("$moveType/90_to_45")
                else -> null
            }
            cur == "$moveType/0_to_from_90" || cur == "$moveType/from_90" -> when {
                walkAnims.contains(next) -> arrayOf("$moveType/from_90_to_0")
                next == "$moveType/from_45" -> arrayOf("$moveType/from_90_to_from_45")
                next == "$moveType/90" -> arrayOf("$moveType/from_90_to_0", "$moveType/0_to_90")
                else -> null
            }
            cur == "$moveType/90_to_flip_45" -> if (next == "$moveType/0") {
                arrayOf("$moveType/45_to_0")
            } else null
            cur == "$moveType/from_90_to_flip_from_45" -> if (next == "$moveType/0") {
                arrayOf("$moveType/from_45_to_0")
            } else null
            else -> null
        }
    }

    /**
     * Starts, queues or reuses clip name on trackIndex and records it. If the mapped name equals
     * the recorded one and queue is false, the recorded entry is returned untouched when it is
     * still running or loop is asked; a finished one-shot starts again. When Spine has no such
     * clip, the record is cleared and null is returned.
     */
    protected open fun playAnimation(
        trackIndex: Int,
        name: String,
        loop: Boolean = true,
        queue: Boolean = false,
        reverse: Boolean = false,
        delay: Float = 0f
    ): SpineTrackEntry? {
        val mapped = mapAnimName(name)
        val prev = mapAnimName(trackAnimNames[trackIndex])
        if (mapped == prev && !queue) {
            val current = trackEntries[trackIndex]
            if (current != null && !current.isComplete() || loop) return trackEntries[trackIndex]
        }
        val entry = when {
            // A higher track with nothing recorded first gets an empty animation, and the clip is
            // queued behind it, so it mixes in from the empty track.
            trackIndex > 0 && trackAnimNames[trackIndex] == "" -> {
                spineObject.getState().setEmptyAnimation(trackIndex, 0f)
                spineObject.getState().addAnimation(trackIndex, mapped, loop, delay)
            }
            queue -> spineObject.getState().addAnimation(trackIndex, mapped, loop, delay)
            // A delayed clip on the replace path also clears the track first, so the delay is
            // counted from the empty entry just set.
            delay > 1.0E-6f -> {
                spineObject.getState().setEmptyAnimation(trackIndex, 0f)
                spineObject.getState().addAnimation(trackIndex, mapped, loop, delay)
            }
            else -> spineObject.getState().setAnimation(trackIndex, mapped, loop)
        }
        // The record is wiped, so a later request for the old name starts afresh instead of being
        // reused.
        if (entry.isNull) {
            trackAnimNames[trackIndex] = ""
            trackEntries[trackIndex] = null
            val msg = "===${actor.getName()}: No such animation \"$mapped\" track:$trackIndex"
            severe(if (spineObject.getState().isNull) "$msg (state.isNull=true)" else msg)
            return null
        }
        // The mix is computed from the name recorded before this call, so this must run before the
        // record is overwritten below.
        val mixDuration = getTransitionMix(trackAnimNames[trackIndex], name)
        val scale = timeScale * getTrackTimeScale(trackIndex, name)
        entry.setMixDuration(mixDuration)
        entry.setTimeScale(scale)
        if (reverse) {
            entry.setReverse(true)
            spineObject.update(0f)
        }
        // A zero-time update applies the new entry's pose to the skeleton in this frame without
        // advancing the clip.
        spineObject.update(0f)
        if (DebugFlags.debug && debug) {
            val duration = entry.getTrackDuration()
            var msg = "===  ${actor.getName()}: tr$trackIndex: \"$prev\" > \"$mapped\" mix=$mixDuration loop=$loop dur=$duration"
            if (scale != 1f) msg += " speed=$scale"
            if (queue) msg += " queue"
            if (reverse) msg += " reverse"
            info(if (queue && delay > 1.0E-6f) "$msg delay=$delay" else msg)
            if (name == trackAnimNames[trackIndex]) {
                val current = trackEntries[trackIndex]
                val running = current != null && !current.isComplete()
                info("===  ${actor.getName()}: condition to reuse: ${!queue} && ($running || $loop)")
            }
        }
        // The record keeps the requested name, not the mapped one, and getTransitionMix and the
        // turn lookups compare against it next time.
        trackAnimNames[trackIndex] = name
        trackEntries[trackIndex] = entry
        return entry
    }

    /**
     * Enters newState with param. One-shot states (8, 9, 12 to 17, 20, and 19 with a zero param)
     * act and then call setState(3) at once to take the next command, so several commands can run
     * within one call. States 1, 2, 4, 6, 7, 10, 11, 18, 21 and 22 last until updateState ends
     * them.
     */
    open fun setState(newState: Int, param: Int = 0) {
        val prevState = state
        state = newState
        stateParam = param
        // Sync pairs belong to a single state, so they must be added after setState.
        trackSyncPairs.clear()
        when (state) {
            1 -> {
                turnsDisabled = false
                moveOffset.data[0] = 0f
                moveOffset.data[1] = 0f
                // A refused step, meaning a turn while turns are disabled, is dropped and the next
                // command is taken.
                if (!applyRouteStep(param)) setState(3)
            }
            2 -> {
                actor.setVisible(true)
                // IDLE waits param milliseconds, and updateState keeps applying zero force
                // meanwhile, so leftover velocity decays.
                timerMs = param.toLong()
                // The first idle clip the skeleton has is reached through any transition chain
                // from the current clip, and it loops.
                for (anim in listOf("$moveType/idle", "idle/default", "idle")) {
                    if (spineObject.getState().hasAnimation(anim)) {
                        runTransitionAnimations(trackAnimNames[0], anim, true)
                        return
                    }
                }
                // Without an idle clip, the state and its timer still run; only the clip is
                // missing.
                severe("${actor.getName()}.setState() Can't find animation for idle")
            }
            // prevState is passed along so applyCommand can restore it before entering the popped
            // command.
            3 -> startNextCommand(prevState)
            4 -> timerMs = param.toLong()
            5 -> {
                actor.setVisible(false)
                // finish ends the script, which runs doFinish.
                finish()
            }
            // START_WALK plays the start clip once. updateState then pushes the actor along its
            // facing until track 0 completes.
            6 -> playAnimation(0, "$moveType/start", false)
            7 -> {
                // STOP_WALK plays the first stop-like clip that exists, once, and updateState
                // waits for it as it does for START_WALK.
                for (anim in listOf(
                    "$moveType/stop", "$moveType/${moveType}_stop",
                    "$moveType/end", "$moveType/${moveType}_finish"
                )) {
                    if (spineObject.getState().hasAnimation(anim)) {
                        runTransitionAnimations(trackAnimNames[0], anim, false)
                        return
                    }
                }
                severe("${actor.getName()}.setState() Can't find animation to stop walking")
            }
            8 -> {
                actor.setVisible(true)
                // Only moveType and moveSpeed change, so the next move step picks its clips under
                // the new prefix.
                startWalking()
                setState(3)
            }
            9 -> {
                actor.setVisible(true)
                startRunning()
                setState(3)
            }
            10 -> {
                turnsDisabled = false
                // Every MOVE_RANDOM_OFFSET step picks a fresh offset, so consecutive steps to the
                // same node aim at different points.
                moveOffset = Vector2.random(randomOffsetRadius)
                if (!applyRouteStep(param)) setState(3)
            }
            // MOVE_OFFSET and MOVE_OFFSET_EXACT keep the offset left by SET_X_OFFSET and
            // SET_Z_OFFSET. State 22 also snaps to the target on arrival.
            11, 22 -> if (!applyRouteStep(param)) setState(3)
            12 -> {
                // The parameter is an Int, so offsets are whole units. data[1] of the offset is
                // world z.
                moveOffset.data[0] = param.toFloat()
                setState(3)
            }
            13 -> {
                moveOffset.data[1] = param.toFloat()
                setState(3)
            }
            14 -> {
                // The route is put at the front of the queue, so setState(3) starts its first step
                // before any older command. ROUTE_TO_NODE uses plain MOVE for every step.
                addRouteToNode(param, 1, 1, true)
                setState(3)
            }
            15 -> {
                // Only the final step uses MOVE_OFFSET (11), so the offset applies at the
                // destination. State 16 applies it on every step.
                addRouteToNode(param, 1, 11, true)
                setState(3)
            }
            16 -> {
                addRouteToNode(param, 11, 11, true)
                setState(3)
            }
            17 -> {
                // Any nonzero parameter disables turns, and zero enables them.
                turnsDisabled = param != 0
                setState(3)
            }
            19 -> {
                actor.setVisible(true)
                // STAY shows the actor in a looping stand or walk/stay pose. With a nonzero param
                // it stays in state 19, which updateState never ends, so only another setState
                // call moves it on.
                playAnimation(
                    0,
                    if (spineObject.getState().hasAnimation("stand")) "stand" else "walk/stay",
                    true
                )
                if (param == 0) setState(3)
            }
            20 -> {
                // With the provider gone, the next empty queue calls onCommandsEmpty instead.
                clearCommandProvider()
                setState(3)
            }
            else -> {}
        }
    }

    /**
     * Starts a move step toward nodeId plus moveOffset, with the heading measured on screen. With
     * turn clips and a facing change, it plays a turn chain or falls back to flipTo, then sets the
     * heading clip afterwards. Otherwise it updates direction and sets the heading clip at once.
     * It returns false only when a turn is needed while turns are disabled.
     */
    protected open fun applyRouteStep(nodeId: Int): Boolean {
        actor.setVisible(true)
        moveStart = getWorldPos()
        val target = routeGraph.getNode(nodeId).getPosition().plus(moveOffset)
        val dirIS = imageDelta(moveStart, target)
        val dirNorm = dirIS.normalized()
        // Example: for a normalized screen heading of (0.6, -0.8), isUp is false and acos(0.6) is
        // about 53.1 degrees, so pickDirectionAnim returns the from_45 clip.
        val isUp = dirNorm.data[1] > -0.1f
        val newDirection = if (dirIS.data[0] > 0f) 2 else 1
        val dirChanged = newDirection != direction
        if (turnsDisabled && dirChanged) return false
        if (hasTurnAnims && dirChanged) {
            direction = newDirection
            // acos of the absolute screen x gives the angle from horizontal in radians, and
            // 57.29578 is 180 divided by pi, which turns it into degrees.
            val animName = pickDirectionAnim(acos(abs(dirNorm.data[0])) * 57.29578f, isUp)
            val turnAnims = findTurnAnimations(trackAnimNames[0], animName)
            if (turnAnims != null) {
                // The chain is used only if its first clip exists. The last entry started, which
                // is the second clip when it is queued, receives the completion callback.
                if (spineObject.getState().hasAnimation(turnAnims[0])) {
                    var entry = runTransitionAnimations(trackAnimNames[0], turnAnims[0], true)
                    if (turnAnims.size > 1) {
                        entry = playAnimation(0, turnAnims[1], false, true)
                    }
                    entry?.runOnComplete {
                        // After a plain moveType/turn, the actor gets its full horizontal speed in
                        // the new direction at once: moveSpeed divided by mass, scaled by
                        // walkTimeScale when walking.
                        if (turnAnims[0] == "$moveType/turn") {
                            velocity.data[0] = moveSpeed * DirectionUtil.toSign(direction) / mass
                            if (moveType == "walk") {
                                velocity.data[0] = velocity.data[0] * walkTimeScale
                            }
                        }
                        applyDirectionAnim(dirIS)
                    }
                    // Returns while the turn plays, and the move state keeps steering toward the
                    // target on every tick meanwhile.
                    return true
                }
                if (debug) {
                    info("=== WARNING: ${actor.getName()}: no full flip animation found from: \"${trackAnimNames[0]}\" to \"$animName\". Animation can look weird")
                }
            }
            // With no usable turn chain, flipTo rotates the actor round, or logs and skips, and
            // then sets the heading clip.
            flipTo(isUp, animName) { applyDirectionAnim(dirIS) }
        } else {
            direction = newDirection
            applyDirectionAnim(dirIS)
        }
        return true
    }

    /**
     * Names for logging; unknown numbers print as digits.
     */
    open fun getCmdName(cmd: Int): String = when (cmd) {
        1 -> "MOVE"
        2 -> "IDLE"
        3 -> "THINKING"
        4 -> "DELAY"
        5 -> "END"
        6 -> "START_WALK"
        7 -> "STOP_WALK"
        8 -> "SET_MODE_WALK"
        9 -> "SET_MODE_RUN"
        10 -> "MOVE_RANDOM_OFFSET"
        11 -> "MOVE_OFFSET"
        12 -> "SET_X_OFFSET"
        13 -> "SET_Z_OFFSET"
        14 -> "ROUTE_TO_NODE"
        15 -> "ROUTE_TO_NODE_OFFSET_LAST"
        16 -> "ROUTE_TO_NODE_OFFSET_ALL"
        17 -> "SET_DISABLE_TURNS"
        18 -> "WAIT_DOOR"
        19 -> "STAY"
        20 -> "EXTRACT_AI"
        21 -> "BARRIER"
        22 -> "MOVE_OFFSET_EXACT"
        else -> cmd.toString()
    }

    // ----- script lifecycle -----

    override fun doStart() {
        // A walker starts once its skeleton has loaded (a script may be run on a new actor).
        if (!spineObject.isLoaded()) {
            // Until the skeleton loads, the start is put off. The load callback runs doStart again
            // if the script is still running by then, and nothing below happens yet.
            spineActor.runWhenLoaded { if (isRunning) doStart() }
            return
        }
        if (DebugFlags.debug || DebugFlags.verbose) info("run script: $id")
        super.doStart()
        onActorStart()
        // Playback and culling are turned on before the tracks are cleared back to the setup pose.
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        resetTracks()
        // The scenes' own start hooks come after the tracks are reset, so the clips they play stay.
        onEnter()
        onStart()
        onInit()
        // The tint is computed once here, from the actor's distance with the ground setting; it
        // does not follow later moves.
        val colorTransform = spineObject.requestColorTransform()
        landscapeView.getContext().computeColorTransform(colorTransform, actor.getDistanceMeters(), "ground")
        spineObject.applyColorTransform()
        actor.vx = 0f
        actor.setZOrderUpdateEnabled(true)
        // Pushes direction to the skeleton without calling onChangeDirection, then records which
        // turn and flip clips the skeleton has.
        updateDirection(false)
        updateTurnFlags()
        // Takes the first command, which the start hooks above may have queued. If there is none,
        // the provider or onCommandsEmpty is asked.
        setState(3)
        // The appear event goes out after the first command has already been entered.
        getEventBus().dispatch(EventBus.EventMessage("appear", this))
    }

    override fun doFinish() {
        if (DebugFlags.debug || DebugFlags.verbose) info("finish script: $id")
        // Completion listeners are removed first, so no pending turn or rotation callback runs
        // during or after teardown.
        for (entry in trackEntries) {
            entry?.removeListener()
        }
        getEventBus().dispatch(EventBus.EventMessage("disappear", this))
        // The scene's teardown hook runs, then doDispose, then the base class finish. Only after
        // that is the actor hidden and its collision area, approach list and trace line released.
        initialize()
        doDispose()
        super.doFinish()
        actor.setVisible(false)
        collisionArea?.dispose()
        approaches.clear()
        trace?.dispose()
    }

    /**
     * Does nothing until the skeleton is loaded. The order matters: pending attachments first,
     * then the state update with its physics, then the screen-position copy, the debug trace,
     * track sync, approaches, collision and finally the scene's frame hook.
     */
    override fun doTick(deltaMs: Long) {
        if (!spineObject.isLoaded()) return
        attachLoadedSkeletons()
        // Milliseconds become seconds for the state update; the timers convert back and cap each
        // tick at 50 ms.
        val dt = deltaMs / 1000f
        elapsedTime += dt
        updateState(state, stateParam, dt)
        // The actor stands on its parent where the view's camera shows it: its hit area and the taps that
        // its scripts measure (ChickenActor's) are read from there.
        actor.setX(actor.getScreenX())
        actor.setY(actor.getScreenY())
        traceTimer += deltaMs
        val line = trace
        // Every 200 ms a world position is sampled, the oldest is dropped beyond 30, and each
        // point is projected to the screen, with x taken from world x and z and y from z alone.
        if (line != null && traceTimer >= 200L) {
            trail.add(getWorldPos())
            if (trail.size > 30) trail.removeFirst()
            traceTimer = 0L
            val points = Array(trail.size) { i ->
                val pos = trail[i]
                val projector = getVillageLandscape().getProjector()
                Vector2(projector.projectX(pos.data[0], pos.data[1]), projector.projectY(0f, pos.data[1]))
            }
            line.setPoints(points)
            // Alpha rises along the list as sqrt(i / n). With 30 points the oldest gets 0 and the
            // newest about 0.98, so the line fades toward its tail.
            val colors = Array(trail.size) { i ->
                RgbaColor(1f, 0.5f, 0f, sqrt(i.toFloat() / trail.size))
            }
            line.setColors(colors)
        }
        val current = spineObject.getState().getCurrent(0)
        if (current != null) {
            // Any pair whose first entry is the current track-0 entry copies that entry's time to
            // its second entry, which keeps the two clips frame-locked.
            for (pair in trackSyncPairs) {
                if (pair.first == current) {
                    pair.second.setTrackTime(pair.first.getTrackTime())
                }
            }
        }
        updateApproaches()
        collisionArea?.update()
        // A command that finished the walker ends its tick: its scene has put away what it showed.
        if (isRunning) updateFrame(deltaMs)
    }

    /*
     * Once the walker has started, before it takes its first command: a scene queues its own
     * (its files name this hook onEnter, onStart or onInit).
     */
    protected open fun onEnter() {}
    protected open fun onStart() {}
    protected open fun onInit() {}

    /** When the walker has finished: a scene puts away what it showed. */
    protected open fun initialize() {}

    /** Each tick, after the walker's own update: a scene moves its own states here. */
    protected open fun updateFrame(delta: Long) = onUpdate(delta)

    /** The same hook under the name PastureHorse overrides. */
    protected open fun onUpdate(dt: Long) {}

    // ----- public/final methods -----

    fun getEventBus(): EventBus = getVillage().getEventBus()

    /**
     * The cast throws if the view's landscape is of another type.
     */
    fun getVillageLandscape(): VillageLandscape =
        landscapeView.getLandscape() as VillageLandscape

    fun getVillage(): Village = getVillageLandscape().getVillage()

    /**
     * Ground position as (world x, world z) minus cameraOffset; data[1] of the result is world z,
     * not y.
     */
    fun getWorldPos(): Vector2 =
        Vector2(actor.getWorldX(), actor.getWorldZ()).minus(cameraOffset)

    /**
     * True only when the queue is empty and the state is THINKING.
     */
    fun isIdle(): Boolean = commands.isEmpty() && state == 3

    /**
     * True while in a move state with moveType run.
     */
    fun isRunning(): Boolean = isMoveState(state) && moveType == "run"

    /**
     * Fraction of the current track-0 clip played so far, or 0 with no clip. Track time keeps
     * growing on looping clips, so the result can exceed 1.
     */
    fun getPlayProgress(): Float {
        val current = spineObject.getState().getCurrent(0) ?: return 0f
        return current.getTrackTime() / current.getTrackDuration()
    }

    /** Runs the script again if it has finished, so the actor takes commands once more. */
    fun resume() {
        // Starts the script only when it is not running, so calling this on a live walker does
        // nothing.
        if (!isRunning) start()
    }

    /**
     * Replaces any earlier provider. It is called with this walker whenever the queue is empty
     * when state 3 is entered.
     */
    fun setCommandProvider(func: (WalkingActor) -> Unit) {
        commandProvider = func
    }

    fun removeCommandProvider(func: (WalkingActor) -> Unit): Boolean {
        // Compares by equality, so only the function object that was set will match; a new lambda
        // with the same body will not.
        if (commandProvider == func) {
            clearCommandProvider()
            return true
        }
        return false
    }

    private fun clearCommandProvider() {
        commandProvider = null
    }

    /**
     * Appends to the end of the queue. The command runs only after the earlier ones are done and
     * state 3 is entered.
     */
    fun addCmd(cmd: Int, param: Int = 0): Boolean =
        commands.add(Pair(cmd, param))

    /**
     * Puts one command at the front, ahead of everything queued.
     */
    protected fun insertCmd(cmd: Int, param: Int) {
        commands.add(0, Pair(cmd, param))
    }

    /**
     * With no predicate it empties the whole queue, and it returns true if anything was removed.
     * The running state is not touched.
     */
    fun removeCmd(predicate: (Pair<Int, Int>) -> Boolean = { true }): Boolean =
        commands.removeAll(predicate)

    private fun hasCmd(cmd: Int): Boolean = commands.any { it.first == cmd }

    protected fun hasCmdIn(ids: List<Int>): Boolean = commands.any { ids.contains(it.first) }

    /**
     * True if any bit of flag is also set in flags. With flags 0b0101, flag 0b0100 gives true and
     * flag 0b0010 gives false.
     */
    protected fun hasFlag(flag: UInt): Boolean = (flag and flags) != 0u

    /**
     * Appended with no duplicate check, so a target added twice is tracked twice.
     */
    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    protected fun startWalking() {
        moveType = "walk"
        moveSpeed = walkSpeed
    }

    /** Stops the actor where it stands: its velocity drops to zero. */
    protected fun stopMovement() {
        velocity = Vector3(0f)
    }

    protected fun stopWalking() = stopMovement()

    protected fun startRunning() {
        moveType = "run"
        moveSpeed = runSpeed
    }

    /**
     * Looks only for walk/ clips, whatever moveType is. doStart calls it once, after the tracks
     * are reset.
     */
    protected fun updateTurnFlags() {
        hasTurnAnims = spineObject.getState().hasAnimation("walk/turn") ||
            spineObject.getState().hasAnimation("walk/0_to_45")
        hasFlipAnims = spineObject.getState().hasAnimation("walk/45") ||
            spineObject.getState().hasAnimation("walk/from_45")
    }

    protected fun isTransitionAnim(name: String): Boolean =
        name.startsWith("$moveType/") && name.contains("_to_")

    // Time left until the target of the current move command is reached.
    protected fun getRemainingTime(): Float {
        // Outside the move states there is no target, so the result is 0.
        if (!isMoveState(state)) return 0f
        val pos = getWorldPos()
        val delta = routeGraph.getNode(stateParam).getPosition().plus(moveOffset).minus(pos)
        // World distance divided by straightSpeedFactor, timeScale and speed. With zero velocity
        // the float division gives infinity.
        return sqrt(delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1]) /
            (straightSpeedFactor * timeScale * velocity.length())
    }

    // ----- skeletons -----

    protected fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit = {}
    ): SpineActor {
        // Uses this actor's name as the atlas name, and that name must not be null.
        val name = requireNotNull(actor.getName())
        return loadSkeletonFromAtlas(name, skeletonName, defAnimation, scale, onLoaded)
    }

    protected fun loadSkeletonFromAtlas(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (SpineActor) -> Unit
    ): SpineActor {
        val item = SpineActor(landscapeView)
        item.setVisible(false)
        item.setName(skeletonName)
        val name = checkNotNull(actor.getName())
        item.setOwnerName(name)
        item.setAtlasName(atlasName)
        item.setSkeletonFiles(arrayOf("$skeletonName.skel"))
        item.setDefaultAnimation(defAnimation)
        item.setScale(scale)
        // The callback does nothing if the village was disposed meanwhile. The new actor joins the
        // content container only after onLoaded has run, so name lookups find it only from then
        // on.
        item.load {
            if (!getVillage().isDisposed) {
                onLoaded(item)
                getVillage().getContentContainer().addChild(item)
            }
        }
        // Returned at once, hidden and not yet loaded.
        return item
    }

    fun attachActorByName(
        slot: String, bone: String, mass: Float, scale: Float, angBias: Float,
        sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float,
        discardSlot: Boolean, actorName: String
    ) {
        // A request for the same name replaces the earlier one. The attachment happens now if that
        // skeleton is already loaded and textured, and otherwise on a later tick.
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        attachLoadedSkeletons()
    }

    fun attachSpineActor(
        slot: String, bone: String, mass: Float, scale: Float, angBias: Float,
        sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float,
        discardSlot: Boolean, actor: Actor
    ) {
        // Throws if the name is null or the actor is not a SpineActor. It attaches at once and
        // records the object, so the per-tick pass skips this entry.
        val name = actor.getName() as String
        val item = checkNotNull(actor as? SpineActor)
        val obj = item.getSpineObject()
        spineObject.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
        attachments[name] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, obj)
    }

    fun detachActor(actorName: String, slot: String) {
        // Clears the slot and forgets the request, so no later tick attaches it again.
        spineObject.removeSkeletonFromSlot(slot)
        attachments.remove(actorName)
    }

    // Attaches skeletons that were requested by name once their actors have loaded.
    private fun attachLoadedSkeletons() {
        // Retries every pending request on each tick. A request is attached once a child with that
        // name exists in the content container and its texture is present; setting obj then marks
        // it done.
        for (entry in attachments.entries) {
            if (entry.value.obj == null) {
                val hash = NameHash.of(entry.key)
                val child = container.getChildren().firstOrNull { it.nameHash == hash }
                if (child != null) {
                    // A child found under the name must be a SpineActor, and once textured it must
                    // be loaded; otherwise check throws.
                    check(child is SpineActor)
                    val obj = child.getSpineObject()
                    if (obj.getTexture() != null) {
                        check(obj.isLoaded())
                        val value = entry.value
                        spineObject.attachSkeletonToSlot(
                            value.slot, value.bone, value.mass, value.scale, value.angBias,
                            value.sx, value.sy, value.x, value.y, value.mixDuration, value.discardSlot, obj
                        )
                        value.obj = obj
                    }
                }
            }
        }
    }

    private fun updateApproaches() {
        // Each target actor is found by name once and cached, and it is skipped until it is found
        // and loaded. Entering the radius fires onApproach once, and leaving it rearms the
        // trigger. With dist 50, a delta of (30, 40) gives 2500 <= 2500, which counts as inside.
        for (data in approaches) {
            if (data.cachedActor == null) {
                val hash = NameHash.of(data.actorName)
                data.cachedActor = container.getChildren().firstOrNull { it.nameHash == hash } as? SpineActor
            }
            val item = data.cachedActor
            if (item == null || !item.getSpineObject().isLoaded()) continue
            val delta = Vector2(item.getWorldX(), item.getWorldZ()).minus(getWorldPos())
            if (delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1] <= data.dist * data.dist) {
                if (!data.isInside) {
                    data.isInside = true
                    onApproach(data)
                    data.approachCount = data.approachCount + 1
                }
                continue
            }
            data.isInside = false
        }
    }

    // ----- sound -----

    protected fun playSound(name: String, loop: Boolean = false): SoundEffect {
        // Fetches the sound under the village/ prefix and plays it at once from this actor's
        // current screen position.
        val sound = getVillage().getSoundManager().getSound("village/$name")
        playSound(sound, loop)
        return sound
    }

    protected fun playSound(sound: SoundEffect, loop: Boolean = false) {
        updateSoundPosition(sound)
        // Looping passes -1 to setLoops, and a single play passes 0.
        sound.setLoops(if (loop) -1 else 0)
        sound.play()
    }

    protected fun playSoundDelayed(delayMs: Long, name: String, loop: Boolean = false) {
        // checkNotNull throws if there is no main thread. The sound is fetched and positioned only
        // when the delay ends.
        val thread = checkNotNull(AppContext.getMainThread())
        thread.postDelayed({ playSound(name, loop) }, delayMs)
    }

    protected fun playSoundDelayed(delayMs: Long, sound: SoundEffect, loop: Boolean = false) {
        val thread = checkNotNull(AppContext.getMainThread())
        thread.postDelayed({ playSound(sound, loop) }, delayMs)
    }

    protected fun updateSoundPosition(sound: SoundEffect) {
        // Pan maps the actor's global screen x across the stage width to the range -1 to 1. At
        // three quarters of the width it is 0.75 * 2 - 1 = 0.5.
        val pan = container.localToGlobal(Vector2(actor.getScreenX(), actor.getScreenY())).data[0] /
            landscapeView.getStage().getWidth() * 2f - 1f
        // Volume is the product of three falloffs. The first is exp(-|pan| / 2), about 0.78 at pan
        // 0.5. The second is exp(-(z - 740) / 500) for world z beyond 740, which is 1 up to that
        // depth and about 0.37 at 1240. The third is a smoothStep of the actor's distance from the
        // view's horizontal middle.
        val volume = exp(-abs(pan) * 0.5f) *
            exp(-max(actor.getWorldZ() - 740f, 0f) / 500f) *
            MathUtil.smoothStep(abs(actor.getScreenX() / getVillageLandscape().getView().getWidth() - 0.5f), 0.65f, 0.5f)
        // Only the pan is clamped; the volume above used the unclamped value.
        sound.setPan(min(max(pan, -1f), 1f))
        sound.setVolume(volume)
    }

    // ----- commands -----

    private fun startNextCommand(prevState: Int) {
        // An empty queue first asks the provider, or onCommandsEmpty when there is none. If it is
        // still empty, the actor stays in THINKING; since updateState does nothing in that state,
        // only another setState(3) asks again.
        if (commands.isEmpty()) {
            val provider = commandProvider
            if (provider != null) {
                provider(this)
            } else {
                onCommandsEmpty()
            }
            if (commands.isEmpty()) return
        }
        // The popped pair is stored in currentCmd before it is entered.
        currentCmd = commands[0]
        commands.removeFirst()
        applyCommand(currentCmd, prevState)
    }

    private fun applyCommand(cmd: Pair<Int, Int>, prevState: Int) {
        // state is set back to the state that ran before THINKING, so setState records that state,
        // not 3, as the previous one.
        state = prevState
        setState(cmd.first, cmd.second)
    }

    protected fun addRouteBetweenNodes(from: Int, to: Int): Int {
        // The path starts at from, which is skipped, and each later node gets a MOVE at the end of
        // the queue. It returns the full path size, start node included.
        val path = routeGraph.findPath(from, to)
        for (i in 1 until path.size) {
            addCmd(1, path[i])
        }
        if (DebugFlags.debug && debug) {
            info("===${actor.getName()}.addRouteToNode($from,$to) size:${path.size}")
            for (i in 1 until path.size) {
                info("===    $i) ${path[i]}")
            }
        }
        return path.size
    }

    /**
     * Queues steps from the actor's position to targetNodeId. midCmd is used for intermediate
     * nodes and lastCmd for the last one. When either is 11, moveOffset is captured now and
     * reapplied through SET_X_OFFSET and SET_Z_OFFSET before each such step. Returns 0 when no
     * nearest edge exists.
     */
    protected fun addRouteToNode(
        targetNodeId: Int,
        midCmd: Int = 1,
        lastCmd: Int = 1,
        first: Boolean = false
    ): Int {
        var offset = Vector2(0f)
        if (lastCmd == 11 || midCmd == 11) offset = moveOffset
        // The route starts from one end of the graph edge nearest the actor.
        val nearest = routeGraph.findNearestEdge(getWorldPos()) ?: return 0
        val targetPos = routeGraph.getNode(targetNodeId).getPosition().plus(offset)
        val toTarget = getWorldPos().minus(targetPos)
        val toStart = getWorldPos().minus(routeGraph.getNode(nearest.getStart()).getPosition())
        // A positive dot product of (pos - node) with (pos - target) means that node lies on the
        // same side of the actor as the target.
        val startDot = toStart.data[0] * toTarget.data[0] + toStart.data[1] * toTarget.data[1]
        val toEnd = getWorldPos().minus(routeGraph.getNode(nearest.getEnd()).getPosition())
        val endDot = toEnd.data[0] * toTarget.data[0] + toEnd.data[1] * toTarget.data[1]
        val startDelta = getWorldPos().minus(routeGraph.getNode(nearest.getStart()).getPosition())
        val startDistSq = startDelta.data[0] * startDelta.data[0] + startDelta.data[1] * startDelta.data[1]
        val endDelta = getWorldPos().minus(routeGraph.getNode(nearest.getEnd()).getPosition())
        val endDistSq = endDelta.data[0] * endDelta.data[0] + endDelta.data[1] * endDelta.data[1]

        // An end within 10 units (100 squared) is taken as is. Otherwise, if both ends lie on the
        // same side, the one nearer the target wins; if they straddle the actor, the end toward
        // the target is taken.
        val startNode = if (startDistSq <= 100f) {
            nearest.getStart()
        } else if (endDistSq <= 100f) {
            nearest.getEnd()
        } else if (sign(startDot) == sign(endDot)) {
            val fromStart = targetPos.minus(routeGraph.getNode(nearest.getStart()).getPosition())
            val fromStartSq = fromStart.data[0] * fromStart.data[0] + fromStart.data[1] * fromStart.data[1]
            val fromEnd = targetPos.minus(routeGraph.getNode(nearest.getEnd()).getPosition())
            if (fromStartSq < fromEnd.data[0] * fromEnd.data[0] + fromEnd.data[1] * fromEnd.data[1]) {
                nearest.getStart()
            } else {
                nearest.getEnd()
            }
        } else if (sign(startDot) > 0f) {
            nearest.getStart()
        } else {
            nearest.getEnd()
        }

        // Example: path [4, 7, 9], with the actor 3 units from node 4, midCmd 1, lastCmd 11 and
        // offset (12.7, -3.2), queues MOVE 7, SET_X_OFFSET 12, SET_Z_OFFSET -3, MOVE_OFFSET 9.
        val path = routeGraph.findPath(startNode, targetNodeId)
        val cmds = ArrayList<Pair<Int, Int>>()
        if (path.isNotEmpty()) {
            val firstNodeDelta = getWorldPos().minus(routeGraph.getNode(path[0]).getPosition())
            // The first node is skipped when the actor already stands on it.
            var index = if (sqrt(firstNodeDelta.data[0] * firstNodeDelta.data[0] + firstNodeDelta.data[1] * firstNodeDelta.data[1]) > 10f) 0 else 1
            // Every node but the last gets midCmd, preceded by the offset pair only when midCmd is
            // 11.
            for (j in index until path.size - 1) {
                if (midCmd == 11) {
                    cmds.add(Pair(12, offset.data[0].toInt()))
                    cmds.add(Pair(13, offset.data[1].toInt()))
                }
                cmds.add(Pair(midCmd, path[j]))
            }
            if (lastCmd == 11) {
                cmds.add(Pair(12, offset.data[0].toInt()))
                cmds.add(Pair(13, offset.data[1].toInt()))
            }
            cmds.add(Pair(lastCmd, path.last()))
            if (DebugFlags.debug && debug) {
                info("===${actor.getName()}.addRouteToNode($startNode->$targetNodeId) size:${path.size}")
                while (index < path.size) {
                    info("===    $index) ${path[index]}")
                    index++
                }
            }
        } else if (sqrt(toTarget.data[0] * toTarget.data[0] + toTarget.data[1] * toTarget.data[1]) > 10f) {
            // With an empty path, one direct step is queued if the target is more than 10 units
            // away, and nothing otherwise.
            if (lastCmd == 11) {
                cmds.add(Pair(12, offset.data[0].toInt()))
                cmds.add(Pair(13, offset.data[1].toInt()))
            }
            cmds.add(Pair(lastCmd, targetNodeId))
            if (DebugFlags.debug && debug) {
                info("===${actor.getName()}.addRouteToNode($targetNodeId) size:${path.size}")
                info("===    0) $targetNodeId")
            }
        }

        if (first) {
            // With first, the new steps keep their order but go ahead of everything already
            // queued.
            commands.addAll(0, cmds)
        } else {
            commands.addAll(cmds)
        }
        // Returns 0 in the empty-path case, whether or not a direct step was queued.
        return path.size
    }

    // ----- state update -----

    protected fun updateState(state: Int, param: Int, dt: Float) {
        // Per-tick work for the current state, called from doTick with seconds. Waiting states
        // count down or poll and then return, and move states fall through to the steering code
        // below. All other states, including THINKING, do nothing.
        when (state) {
            1, 10, 11, 22 -> {}
            2 -> {
                applyForceVector(Vector3(0f), mass, dt)
                // A long frame counts for at most 50 ms, so a 200 ms hitch lowers the timer by
                // only 50.
                timerMs -= min(50, (dt * 1000).toInt()).toLong()
                if (timerMs <= 0L) setState(3)
                return
            }
            4 -> {
                // Unlike IDLE, DELAY applies no force, so no physics step runs while it waits.
                timerMs -= min(50, (dt * 1000).toInt()).toLong()
                if (timerMs <= 0L) setState(3)
                return
            }
            18 -> {
                // WAIT_DOOR polls the village door on each tick and continues once it is open.
                if (getVillage().getDoor().isOpen()) setState(3)
                return
            }
            6, 7 -> {
                // START_WALK and STOP_WALK push along the facing until the clip on track 0
                // completes.
                simpleStateUpdateWaitTrack(0, dt)
                return
            }
            21 -> {
                // Every actor of the group waits until all of them reach the barrier.
                if (barrierGroup.all { it.state == 21 }) {
                    // The first group member whose tick finds everyone at the barrier starts the
                    // others' next commands directly, passing 21 as their previous state, and then
                    // moves itself on.
                    for (other in barrierGroup) {
                        if (other != this) other.startNextCommand(other.state)
                    }
                    setState(3)
                }
                return
            }
            else -> return
        }
        // The move states need a clip on track 0, and this throws when there is none.
        val current = requireNotNull(spineObject.getState().getCurrent(0))
        val pos = getWorldPos()
        val target = routeGraph.getNode(param).getPosition().plus(moveOffset)
        // Progress is measured in image space from moveStart.
        val total = toImageSpace(target).minus(toImageSpace(moveStart))
        val done = toImageSpace(pos).minus(toImageSpace(moveStart))
        val totalLength = sqrt(total.data[0] * total.data[0] + total.data[1] * total.data[1])
        val unitTotal = total.div(totalLength)
        val slack = if (inertiaMode == InertiaMode.INERTIA && (hasCmd(1) || hasCmd(10) || hasCmd(11))) brakingDistance else 0f
        // The step is reached when the part of done along the step covers the length minus the
        // slack. With length 100, slack 20 and 80 covered, 80 / 80 = 1 counts as reached. A step
        // shorter than 1e-6 counts as done at once.
        val reached = (unitTotal.data[0] * done.data[0] + unitTotal.data[1] * done.data[1]) /
            max(totalLength - slack, 1.0E-6f) >= 1f
        if (!reached && !(totalLength < 1.0E-6f)) {
            // The push is forward at the track speed, plus sideways at getSpeedFactor along the
            // perpendicular (-z, x) signed by direction.
            val dir = target.minus(pos).normalized()
            val move = dir.times(getTrackSpeed())
                .plus(Vector2(-dir.data[1], dir.data[0]).times(getSpeedFactor() * DirectionUtil.toSign(direction)))
            // During a walk transition clip, the x push is mirrored if the skeleton's facing sign
            // disagrees with where the push would move the actor on screen. For clip angles under
            // 45 degrees the z push is dropped as well.
            if (!plainWalk && walkTransitionAnims.contains(current.getAnimationName())) {
                val actorSign = DirectionUtil.toSign(spineActor.getDirection())
                val worldPos = getWorldPos()
                if (actorSign != sign(imageDelta(worldPos, worldPos.plus(move)).data[0]).toInt()) {
                    move.data[0] = -move.data[0]
                    if (abs(getAngleByEntry(current)) < 45) {
                        move.data[1] = 0f
                    }
                }
            }
            applyForce(move, mass, dt)
            clampToFrontPath(dt)
        } else {
            if (state == 22) {
                // MOVE_OFFSET_EXACT lands exactly on the target with all velocity cleared, while
                // the other move states carry their momentum into the next step.
                actor.setWorldPositionXZ(target)
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
            }
            clampToFrontPath(dt)
            // The hook runs before the next command is taken, so commands it queues can start at
            // once.
            onRouteStepDone(param)
            setState(3)
        }
    }

    /**
     * Pushes along the facing at the current track speed on each tick, and enters THINKING once
     * predicate is true. When the track gives no speed, a mass of 6 is used; in INERTIA mode that
     * brakes harder, because drag grows with mass.
     */
    protected fun moveUntil(dt: Float, predicate: () -> Boolean) {
        val dirSign = DirectionUtil.toSign(direction)
        val trackSpeed = getTrackSpeed()
        val forceMass = if (trackSpeed > 1.0E-8f) mass else 6f
        applyForce(Vector2(trackSpeed * dirSign, 0f), forceMass, dt)
        if (predicate()) {
            setState(3)
        }
    }

    /**
     * Finishes when the recorded entry on trackIndex is missing, complete or has no clip name.
     * onFinish then runs once, just before setState(3).
     */
    protected fun simpleStateUpdateWaitTrack(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) {
        moveUntil(dt) {
            val entry = trackEntries[trackIndex]
            if (entry != null && !entry.isComplete() && entry.getAnimationName() != null) {
                false
            } else {
                onFinish()
                true
            }
        }
    }

    // ----- physics -----

    protected fun applyImpulse(impulse: Vector2, mass: Float) {
        // The impulse's second component goes to velocity z; vertical y is left alone.
        velocity.data[0] = velocity.data[0] + impulse.data[0] / mass
        velocity.data[2] = velocity.data[2] + impulse.data[1] / mass
    }

    protected fun applyForce(force: Vector2, mass: Float, dt: Float) {
        applyForceVector(Vector3(force.data[0], 0f, force.data[1]), mass, dt)
    }

    protected fun applyForceVector(force: Vector3, mass: Float, deltaTime: Float) {
        // One physics step: force becomes velocity, the actor lands on the ground, then it moves
        // horizontally in image space so that its screen speed depends on the heading. dt is
        // capped at 0.1 s, so a long frame moves the actor as if only 100 ms had passed.
        val dt = min(deltaTime, 0.1f)
        val worldPos = Vector2(actor.getWorldX(), actor.getWorldZ()).minus(cameraOffset)
        // Here y grows toward the ground. Gravity adds 200 plus any pending fallSpeed, and the
        // actor lands when world y reaches the negated bump height.
        val gravityForce = Vector3(0f, if (gravityEnabled) fallSpeed + 200f else 0f, 0f)
        fallSpeed = 0f
        val prevVelocity = velocity
        val totalForce = Vector3(
            force.data[0] + gravityForce.data[0],
            force.data[1] + gravityForce.data[1],
            force.data[2] + gravityForce.data[2]
        )
        when (inertiaMode) {
            InertiaMode.INERTIA -> {
                // In INERTIA mode, v += (F - 0.9 * mass * v) * dt. With mass 2, v 0, F 100 and dt
                // 0.05, v becomes 5, and v levels off where F equals 1.8 v, about 55.6.
                val damped = Vector3(velocity.data[0] * mass, velocity.data[1] * mass, velocity.data[2] * mass)
                val drag = Vector3(damped.data[0] * 0.9f, damped.data[1] * 0.9f, damped.data[2] * 0.9f)
                val accel = Vector3(
                    totalForce.data[0] - drag.data[0],
                    totalForce.data[1] - drag.data[1],
                    totalForce.data[2] - drag.data[2]
                )
                val step = Vector3(accel.data[0] * dt, accel.data[1] * dt, accel.data[2] * dt)
                velocity = Vector3(
                    velocity.data[0] + step.data[0],
                    velocity.data[1] + step.data[1],
                    velocity.data[2] + step.data[2]
                )
            }
            InertiaMode.NO_INERTIA -> {
                // NO_INERTIA ignores the old velocity and sets it to half the force.
                velocity = Vector3(
                    totalForce.data[0] * 0.5f,
                    totalForce.data[1] * 0.5f,
                    totalForce.data[2] * 0.5f
                )
            }
        }
        if (maxSpeed > 1.0001f) {
            Vector2(velocity.data[0], velocity.data[2]).limit(maxSpeed)
        }
        // The move uses the mean of the old and new velocity over dt.
        val avgVelocity = Vector3(
            (prevVelocity.data[0] + velocity.data[0]) * 0.5f,
            (prevVelocity.data[1] + velocity.data[1]) * 0.5f,
            (prevVelocity.data[2] + velocity.data[2]) * 0.5f
        )
        if (gravityEnabled) {
            val groundY = -bumpHeight(getWorldPos())
            actor.setWorldY(actor.getWorldY() + avgVelocity.data[1] * dt)
            // On reaching the ground, y snaps to it and the vertical speed is cleared in both the
            // stored and the averaged velocity; a non-finite height then throws.
            if (actor.getWorldY() >= groundY) {
                actor.setWorldY(groundY)
                velocity.data[1] = 0f
                avgVelocity.data[1] = 0f
            }
            val worldY = actor.getWorldY()
            check(!worldY.isInfinite() && !worldY.isNaN())
        }
        // Beyond x 10000 there is no horizontal motion at all.
        if (worldPos.data[0] > 10000.0) return
        val horizontal = Vector2(avgVelocity.data[0], avgVelocity.data[2])
        if (horizontal.data[0] * horizontal.data[0] + horizontal.data[1] * horizontal.data[1] <= 1.0E-6f) return

        // The world displacement only provides a direction on screen; its length is discarded when
        // that direction is normalized.
        val targetWorldPos = worldPos.plus(Vector2(avgVelocity.data[0], avgVelocity.data[2]).times(dt))
        val currentImg = toImageSpace(worldPos)
        val directionOnImage = toImageSpace(targetWorldPos).minus(currentImg)
        if (directionOnImage.data[0] * directionOnImage.data[0] + directionOnImage.data[1] * directionOnImage.data[1] <= 1.0E-6f) return
        directionOnImage.normalize()

        val turnAngle: Float
        val maxTurn: Float
        when (flipMode) {
            FlipMode.BY_DIRECTION -> {
                // BY_DIRECTION uses twice the angle from horizontal, in radians, over pi. Moving
                // straight across gives 0, a 45-degree heading gives 0.5, and moving straight into
                // depth gives 1.
                turnAngle = acos(abs(directionOnImage.data[0])) * 2f
                maxTurn = PI.toFloat()
            }
            FlipMode.BY_ANIMATION -> {
                val current = checkNotNull(spineObject.getState().getCurrent(0))
                // BY_ANIMATION uses the current clip's angle in degrees over 90.
                turnAngle = abs(getAngleByEntry(current)).toFloat()
                maxTurn = 90f
            }
        }
        // Speed factor depends on how much the movement turns away from the screen plane.
        val turnProgress = turnAngle / maxTurn
        // smoothStep blends the speed factor from straightSpeedFactor toward diagonalSpeedFactor
        // over progress 0 to 0.5, then toward sideSpeedFactor over 0.5 to 1. The result is scaled
        // by the camera's scale at the actor's depth.
        val halfFactor = straightSpeedFactor +
            (diagonalSpeedFactor - straightSpeedFactor) * MathUtil.smoothStep(turnProgress, 0f, 0.5f)
        val factor = (halfFactor + (sideSpeedFactor - halfFactor) * MathUtil.smoothStep(turnProgress, 0.5f, 1f)) *
            landscapeView.getCamera().getScale(worldPos.data[1])
        val speedVector = Vector2(avgVelocity.data[0], avgVelocity.data[2])
        val speed = factor * sqrt(speedVector.data[0] * speedVector.data[0] + speedVector.data[1] * speedVector.data[1]) * timeScale
        // The new screen point is the old one moved along the heading by speed times dt, then
        // turned back into world x and z; the world y of that conversion is not used.
        val nextWorld = toWorldSpace(currentImg.plus(directionOnImage.times(dt).times(speed)))
        val nextWorldPos = Vector2(nextWorld.data[0], nextWorld.data[2]).plus(cameraOffset)
        actor.setWorldX(nextWorldPos.data[0])
        actor.setWorldZ(nextWorldPos.data[1])
        val newWorldX = actor.getWorldX()
        check(!newWorldX.isInfinite() && !newWorldX.isNaN())
        val newWorldZ = actor.getWorldZ()
        check(!newWorldZ.isInfinite() && !newWorldZ.isNaN())
    }

    // Smooth bump of the ground around a fixed point of the scene.
    private fun bumpHeight(pos: Vector2): Float {
        // Height is a smoothstep of 1 minus the squared normalized distance, times 25. At (-1000,
        // 650) it is 25; at (-735, 650) inside is 0.75 and the height about 21.1; outside the
        // ellipse it is 0.
        val xNorm = (pos.data[0] + 1000f) / 530f
        val zNorm = (pos.data[1] - 650f) / 325f
        val inside = max(1f - xNorm * xNorm - zNorm * zNorm, 0f)
        return inside * inside * (3f - inside * 2f) * 25f
    }

    // Keeps the actor from stepping in front of the front path between nodes 9 and 3.
    private fun clampToFrontPath(dt: Float) {
        // Acts only when the graph has nodes 9, 3 and 15, and only for x between node 9's x + 5
        // and node 3's x - 25 with z below the midpoint of nodes 15 and 9. Beyond the path's z,
        // the z speed is zeroed and the gap shrinks by exp(-10 dt); at dt 0.1 about 37% of it
        // remains.
        if (routeGraph.containsNodes(listOf(9, 3, 15))) {
            val left = routeGraph.getNode(9).getPosition()
            val right = routeGraph.getNode(3).getPosition()
            val back = routeGraph.getNode(15).getPosition()
            if (actor.getWorldX() > left.data[0] + 5f && actor.getWorldX() < right.data[0] - 25f &&
                actor.getWorldZ() < (back.data[1] + left.data[1]) / 2f
            ) {
                val onPath = frontPath.projectPoint(getWorldPos())
                if (actor.getWorldZ() > onPath.data[1]) {
                    velocity.data[2] = 0f
                    val worldZ = actor.getWorldZ()
                    val pathZ = onPath.data[1]
                    actor.setWorldZ(pathZ + (worldZ - pathZ) * exp(-dt * 10f))
                }
            }
        }
    }

    /**
     * A z below 1e-6 is logged and raised to 1e-6 in the passed vector itself, so the caller's
     * vector changes.
     */
    fun toImageSpace(posWS: Vector2): Vector2 {
        if (posWS.data[1] < 1.0E-6f) {
            severe("${actor.getName()}.toImageSpace() z is too small: ${posWS.data[1]}. worldZ=${actor.getWorldZ()}")
            posWS.data[1] = 1.0E-6f
        }
        return landscapeView.getCamera().worldToScreen(Vector3(posWS.data[0], 0f, posWS.data[1]))
    }

    fun toWorldSpace(posIS: Vector2): Vector3 {
        // Depth is solved from screen y first, and x and y are then found at that depth.
        val z = landscapeView.getCamera().screenToWorldZ(posIS.data[1])
        return Vector3(
            landscapeView.getCamera().screenToWorldX(posIS.data[0], z),
            landscapeView.getCamera().screenToWorldY(posIS.data[1], z),
            z
        )
    }

    private fun imageDelta(from: Vector2, to: Vector2): Vector2 =
        toImageSpace(to).minus(toImageSpace(from))

    /**
     * Tries the actor at worldX + dx, reads its screen x and restores worldX. It returns true when
     * the actor would lie left of the stage's left edge, in the container's coordinates.
     */
    protected fun isOnScreenSide(dx: Float): Boolean {
        val screenLeft = container.globalToLocal(Vector2(0f, 0f)).data[0]
        val origX = actor.getWorldX()
        actor.setWorldX(actor.getWorldX() + dx)
        val onLeft = actor.getScreenX() < screenLeft
        actor.setWorldX(origX)
        return onLeft
    }

    // ----- animation -----

    protected fun getAngleByAnimation(anim: String, time: Float = 0f, duration: Float = 1f): Int =
        when {
            // Signed heading angle in degrees for a clip name. Plain 45 and 90 clips are positive
            // and from_ clips negative, while transitions interpolate by time / duration,
            // truncated toward zero. Example: 0_to_90 at time 1 of 4 gives 22, and 45_to_flip_45
            // gives 45 at its ends and 90 midway. Unknown names give 0.
            anim.endsWith("/45") -> 45
            anim.endsWith("/90") -> 90
            anim.endsWith("/from_45") -> -45
            anim.endsWith("/from_90") -> -90
            anim.endsWith("/0_to_45") -> (time / duration * 45f).toInt()
            anim.endsWith("/0_to_from_45") -> -(time / duration * 45f).toInt()
            anim.endsWith("/45_to_0") -> ((1f - time / duration) * 45).toInt()
            anim.endsWith("/from_45_to_0") -> -((1f - time / duration) * 45).toInt()
            anim.endsWith("/0_to_90") -> (time / duration * 90).toInt()
            anim.endsWith("/0_to_from_90") -> -(time / duration * 90).toInt()
            anim.endsWith("/90_to_0") -> ((1f - time / duration) * 90).toInt()
            anim.endsWith("/from_90_to_0") -> -((1f - time / duration) * 90).toInt()
            anim.endsWith("/45_to_90") -> (time / duration * 45).toInt() + 45
            anim.endsWith("/from_45_to_from_90") -> -45 - (time / duration * 45).toInt()
            anim.endsWith("/90_to_45") -> 90 - (time / duration * 45).toInt()
            anim.endsWith("/from_90_to_from_45") -> (time / duration * 45).toInt() - 90
            anim.endsWith("/45_to_flip_45") -> (90f - abs(time / duration - 0.5f) * 2f * 45f).toInt()
            anim.endsWith("/from_45_to_flip_from_45") -> -(90f - abs(time / duration - 0.5f) * 2f * 45f).toInt()
            anim.endsWith("/90_to_flip_45") -> 90 - (time / duration * 45).toInt()
            anim.endsWith("/from_90_to_flip_from_45") -> (time / duration * 45).toInt() - 90
            else -> 0
        }

    private fun getAngleByEntry(entry: SpineTrackEntry): Int {
        // An entry with no clip name gives 0.
        val animationName = entry.getAnimationName() ?: return 0
        return getAngleByAnimation(animationName, entry.getTrackTime(), entry.getTrackDuration())
    }

    /**
     * Does nothing when the track has nothing recorded. Otherwise it mixes to empty over
     * mixDuration and clears the name, while the entry stays in trackEntries.
     */
    protected fun stopAnimation(trackIndex: Int, mixDuration: Float = 0f) {
        if (trackAnimNames[trackIndex] == "") return
        spineObject.getState().setEmptyAnimation(trackIndex, mixDuration)
        if (DebugFlags.debug && debug) {
            info("===  ${actor.getName()}: tr$trackIndex: \"${trackAnimNames[trackIndex]}\" > \"\" mix=$mixDuration")
        }
        trackAnimNames[trackIndex] = ""
    }

    protected fun resetTracks() {
        // Clears every Spine track, returns the skeleton to its setup pose and forgets all
        // records, so the next playAnimation on any track starts fresh.
        spineObject.getState().clearTracks()
        spineObject.getState().setEmptyAnimations(0f)
        spineObject.getSkeleton().setToSetupPose()
        trackAnimNames.fill("")
        trackEntries.fill(null)
        if (DebugFlags.debug && debug) {
            info("===  ${actor.getName()}: clear all tracks")
        }
    }

    protected fun updateDirection(notify: Boolean = true) {
        // With notify, onChangeDirection fires only when the skeleton's direction actually
        // changed.
        val prevDirection = spineActor.getDirection()
        spineActor.setDirection(direction)
        if (notify && prevDirection != spineActor.getDirection()) {
            onChangeDirection()
        }
    }

    /**
     * Sets the walk clip for screen heading dirIS, trying several options in order. First it tries
     * the angle clip, or moveType/default without flip clips, through transitions. Then it tries
     * walk_normal or walk_flip by direction, then getDefaultWalkAnim, and throws if even that is
     * missing. Only the first option clears plainWalk, and the walk_normal and walk_flip option
     * leaves the skeleton's direction alone.
     */
    private fun applyDirectionAnim(dirIS: Vector2) {
        var animName = "$moveType/default"
        if (hasFlipAnims) {
            val dirNorm = dirIS.normalized()
            val isUp = dirNorm.data[1] > -0.1f
            val anim = pickDirectionAnim(acos(abs(dirNorm.data[0])) * 57.29578f, isUp)
            if (anim != animName) animName = anim
        }
        if (spineObject.getState().hasAnimation(animName)) {
            // The callback logs when no transition chain was found between two moveType clips.
            runTransitionAnimations(trackAnimNames[0], animName, true) { found ->
                if (!found && trackAnimNames[0].startsWith("$moveType/") && animName.startsWith("$moveType/")) {
                    severe("=== ${actor.getName()}: no transition from : \"${trackAnimNames[0]}\" to \"$animName\". Animation can look weird")
                }
            }
            updateDirection()
            plainWalk = false
            return
        }
        animName = if (direction == 1) "walk_normal" else "walk_flip"
        if (spineObject.getState().hasAnimation(animName)) {
            playAnimation(0, animName)
            plainWalk = true
            return
        }
        animName = getDefaultWalkAnim()
        if (!spineObject.getState().hasAnimation(animName)) {
            throw IllegalStateException("${actor.getName()}.setState() Can't find animation for walk (moveMode=$moveType)")
        }
        playAnimation(0, animName)
        updateDirection()
        plainWalk = true
    }

    /**
     * Flips facing through a rotation, trying the isUp side first and then the other side; lambda
     * runs once the whole rotation is done. With neither side available, it logs (except from a 90
     * clip) and calls lambda at once.
     */
    protected fun flipTo(isUp: Boolean, nextAnim: String, lambda: () -> Unit) {
        if (hasFlipAnims) {
            val rotation = getRotationAnimation(trackAnimNames[0], isUp)
            if (rotation != null && spineObject.getState().hasAnimation(rotation)) {
                playRotation(rotation, nextAnim, isUp) { lambda() }
            } else {
                val opposite = getRotationAnimation(trackAnimNames[0], !isUp)
                if (opposite != null && spineObject.getState().hasAnimation(opposite)) {
                    playRotation(opposite, nextAnim, !isUp) { lambda() }
                } else {
                    if (!trackAnimNames[0].endsWith("90")) {
                        severe("=== ${actor.getName()}: no way to flip from \"${trackAnimNames[0]}\" to \"$nextAnim\". Animation can look weird")
                    }
                    lambda()
                }
            }
        } else {
            severe("=== ${actor.getName()}: no way to flip from \"${trackAnimNames[0]}\" to \"$nextAnim\". Animation can look weird")
            lambda()
        }
    }

    /**
     * Plays rotAnim once and pushes the new direction to the skeleton when it completes, then
     * rotates back. It plays the same-side rotation for nextAnim in reverse, or rotAnim reversed
     * when only the other side has one. With neither, it plays a transition from the 90 or from_90
     * pose to nextAnim. lambda runs when the last clip completes, or at once if a clip is missing.
     */
    private fun playRotation(rotAnim: String, nextAnim: String, isUp: Boolean, lambda: () -> Unit) {
        val entry = playAnimation(0, rotAnim, false, false)
        if (entry == null) {
            lambda()
            return
        }
        entry.setTimeScale(timeScale * rotationTimeScale)
        entry.runOnComplete {
            var anim = getRotationAnimation(nextAnim, isUp)
            updateDirection()
            if (anim == null) {
                if (getRotationAnimation(nextAnim, !isUp) == null) {
                    val suffix = if (isUp) "/90" else "/from_90"
                    val transEntry = runTransitionAnimations(moveType + suffix, nextAnim, true)
                    transEntry?.runOnComplete { lambda() }
                    return@runOnComplete
                }
                anim = rotAnim
            }
            val rotEntry = playAnimation(0, anim, false, false, true)
            if (rotEntry == null) {
                lambda()
            } else {
                rotEntry.runOnComplete { lambda() }
            }
        }
    }

    /**
     * Switches track 0 from cur to next through the findTransitionAnims chain when one is listed,
     * its first clip exists and no walk transition is already playing. The chain's first clip
     * replaces the track, and its other clips and next are queued behind it. Otherwise next
     * replaces the track, with no mix if a transition was playing. It returns next's entry.
     */
    private fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        onTransition: (Boolean) -> Unit = {}
    ): SpineTrackEntry? {
        val currentName = spineObject.getState().getCurrent(0)?.getAnimationName()
        val inTransition = walkTransitionAnims.contains(currentName)
        val transAnims = findTransitionAnims(cur, next)
        // The old entry's listener is removed first, so the completion callback of an interrupted
        // turn will not fire.
        trackEntries[0]?.removeListener()
        val entry: SpineTrackEntry?
        if (!inTransition && transAnims != null && spineObject.getState().hasAnimation(transAnims[0])) {
            // Example: from walk/90 to walk/from_90, this plays walk/90_to_0 and queues
            // walk/0_to_from_90, then walk/from_90.
            var queued = false
            for (anim in transAnims) {
                playAnimation(0, anim, false, queued)
                queued = true
            }
            entry = playAnimation(0, next, loop, queued)
            onTransition(true)
        } else {
            // onTransition gets false when a chain was listed but unusable and no transition was
            // playing. It is not called at all when no chain is listed.
            if (transAnims != null) onTransition(inTransition)
            skipMix = inTransition
            entry = playAnimation(0, next, loop, false)
            skipMix = false
        }
        return entry
    }

    // ----- under the names PastureHorse uses -----

    protected val displayActor: SpineActor get() = spineActor
    /**
     * Delegated properties like this read and write the field directly. Assigning currentCommand
     * changes state without setState, so no command starts and the sync pairs stay.
     */
    protected var currentCommand by this::state
    protected var commandParamValue by this::stateParam
    protected val currentAnimationNames: Array<String> get() = trackAnimNames
    @set:JvmName("walkSpeedFactorValue")
    protected var walkSpeedFactor by this::walkTimeScale
    protected fun stopMoving() = stopMovement()
    protected fun moveToNode(nodeId: Int): Int = addRouteToNode(nodeId)
    protected fun createSkeletonActor(atlasName: String, skeletonName: String, defAnimation: String, scale: Float, onLoaded: (SpineActor) -> Unit): SpineActor =
        loadSkeletonFromAtlas(atlasName, skeletonName, defAnimation, scale, onLoaded)

    /** Ends the walker (its owner puts it away); a walker that has ended already stays so. */
    open fun dispose() = cancel()

    // ----- under the names some callers use -----

    val siblingActors: MutableSet<WalkingActor> get() = barrierGroup
    val transform: Actor get() = actor
    /**
     * These two are setCommandProvider and removeCommandProvider under other names.
     */
    fun setCommandHandler(func: (WalkingActor) -> Unit) = setCommandProvider(func)
    fun clearOnLoadedIf(func: (WalkingActor) -> Unit): Boolean = removeCommandProvider(func)

    protected val worldActor: SpineActor get() = actor
    protected val displayObject: Actor get() = actor
    protected val body: SpineActor get() = spineActor
    protected val landscape: LandscapeView get() = landscapeView
    protected val commandIndex: Int get() = state
    @JvmName("getSpineFn") protected fun getSpine(): SpineObject = spineObject
    protected val trackAnimationNames: Array<String> get() = trackAnimNames
    protected val randomSource: Random get() = random
    @JvmName("getRandomFn") protected fun getRandom(): Random = random
    protected val worldModel: VillageLifePart get() = getVillage()
    protected val timelineLayer: EventBus get() = getEventBus()
    fun getScene(): LandscapeView = landscapeView
    /**
     * Sets the same ticker the init block already set.
     */
    protected fun startScript() = setTicker(landscapeView.renderer.ticker)
    @get:JvmName("playbackSpeedValue") protected val playbackSpeed: Float get() = getPlaybackSpeed()
    protected open fun getPlaybackSpeed(): Float = timeScale
    @JvmName("getVelocityFn") protected fun getVelocity(): Vector3 = velocity
    @JvmName("getCameraOffsetFn") protected fun getCameraOffset(): Vector2 = cameraOffset
    @JvmName("getWorldModelFn") protected fun getWorldModel(): VillageLifePart = getVillage()
    @get:JvmName("worldPosValue") protected val worldPos: Vector2 get() = getWorldPos()
    protected val elapsed: Float get() = elapsedTime
    /**
     * A facing changed this way reaches the skeleton only when updateDirection runs.
     */
    protected var facingDirection by this::direction
    @JvmName("setFacingDirectionFn") protected fun setFacingDirection(value: Int) { direction = value }
    protected var currentState by this::state
    protected var state2 by this::state
    @JvmName("getState2Fn") protected fun getState2(): Int = state
    /**
     * Sets state directly, bypassing setState.
     */
    @JvmName("setCurrentStateFn") protected fun setCurrentState(value: Int) { state = value }
    @JvmName("getCurrentStateFn") fun getCurrentState(): Int = state
    @JvmName("setStateParamFn") protected fun setStateParam(value: Int) { stateParam = value }
    /** Leaves a scene's own state for [state] (3 takes the next command). */
    protected fun enterEndRoom(state: Int) = setState(state)
    protected fun setTimer(value: Long) { timerMs = value }
    protected fun getTimer(): Long = timerMs
    @get:JvmName("isDebugValue") protected val isDebug: Boolean get() = debug
    protected fun isDebug(): Boolean = debug
    @JvmName("setDebugFn") protected fun setDebug(value: Boolean) { debug = value }
    /**
     * inertia and setInertia read and write maxSpeed.
     */
    protected var inertia by this::maxSpeed
    @JvmName("setInertiaFn") protected fun setInertia(value: Float) { maxSpeed = value }
    /**
     * offsetDistance is randomOffsetRadius, speed is walkSpeed, and speedMode is flipMode.
     */
    protected var offsetDistance by this::randomOffsetRadius
    protected var speed by this::walkSpeed
    protected var speedMode by this::flipMode
    @JvmName("setWalkSpeedFn") protected fun setWalkSpeed(value: Float) { walkSpeed = value }
    @JvmName("getWalkSpeedFn") protected fun getWalkSpeed(): Float = walkSpeed
    @JvmName("setRunSpeedFn") protected fun setRunSpeed(value: Float) { runSpeed = value }
    @JvmName("getRunSpeedFn") protected fun getRunSpeed(): Float = runSpeed
    @JvmName("setMoveSpeedFn") protected fun setMoveSpeed(value: Float) { moveSpeed = value }
    @JvmName("setMoveTypeFn") protected fun setMoveType(value: String) { moveType = value }
    @JvmName("getMoveTypeFn") protected fun getMoveType(): String = moveType
    @JvmName("setTransitionTimeFn") protected fun setTransitionTime(value: Float) { transitionTime = value }
    @JvmName("getTransitionTimeFn") protected fun getTransitionTime(): Float = transitionTime
    @JvmName("setAccelerationFn") protected fun setAcceleration(value: Float) { acceleration = value }
    protected fun setWalkSpeedFactor(value: Float) { walkTimeScale = value }
    protected fun setMaxWalkSpeed(value: Float) = setMaxSpeed(value)
    @set:JvmName("isGravityEnabledValue")
    protected var isGravityEnabled by this::gravityEnabled
    /** The width of the actor's shadow, relative to its skeleton's (the renderer stand-in draws none). */
    private var shadowWidth = 1f
    protected fun setShadowWidth(value: Float) { shadowWidth = value }
    /** The well scene's walk collides with the well; nothing here keeps actors apart by it. */
    protected var collisionEnabled = false
    protected fun setCollisionEnabled() { collisionEnabled = true }
    protected fun createSkeletonActorNamed(skeletonName: String, defAnimation: String, scale: Float, aEnd: (SpineActor) -> Unit = {}): SpineActor =
        loadSkeleton(skeletonName, defAnimation, scale, aEnd)
    /** Leaves a scene's own state for [state] (3 takes the next command). */
    protected fun queueTransition(state: Int) = setState(state)
    protected fun playEffect(state: Int) = setState(state)
    protected fun scheduleAction(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(trackIndex, dt, onFinish)
    protected fun resetFrame() = updateDirection()
    @get:JvmName("villageLandscapeValue")
    protected val villageLandscape: VillageLandscape get() = getVillageLandscape()
    protected fun setRouteGraph(graph: RouteGraph) { routeGraph = graph }
    protected fun setSpeedLimit(value: Float) = setMaxSpeed(value)
    /**
     * turnStart and turnAngleStart are both straightSpeedFactor. turnEnd and turnAngleEnd are
     * diagonalSpeedFactor, and turnSpeedMultiplier is sideSpeedFactor.
     */
    protected var turnStart by this::straightSpeedFactor
    @JvmName("setTurnStartFn") protected fun setTurnStart(value: Float) = setStraightSpeedFactor(value)
    protected var turnEnd by this::diagonalSpeedFactor
    @JvmName("setTurnEndFn") protected fun setTurnEnd(value: Float) = setDiagonalSpeedFactor(value)
    protected var turnAngleStart by this::straightSpeedFactor
    protected var turnAngleEnd by this::diagonalSpeedFactor
    protected var turnSpeedMultiplier by this::sideSpeedFactor
    protected fun setSpeedFactor(value: Float) = setSideSpeedFactor(value)
    protected fun setMoveMode(value: InertiaMode) = setInertiaMode(value)
    /**
     * Reads and writes the Spine object's defaultMix directly.
     */
    protected var defaultMix by spineObject::defaultMix
    @JvmName("getRouteGraphFn") fun getRouteGraph(): RouteGraph = routeGraph
    protected val walkAnimations: Set<String> get() = getWalkAnimSet()
    @get:JvmName("trackSpeedValue") protected val trackSpeed: Float get() = getTrackSpeed()
    /**
     * Int flags are converted with toUInt, so a negative Int also tests the high bits.
     */
    protected fun testFlag(flag: Int): Boolean = hasFlag(flag.toUInt())
    protected fun hasFlag(flag: Int): Boolean = hasFlag(flag.toUInt())
    /**
     * This and the other one-argument adders below append the command with parameter 0; none of
     * them runs it at once.
     */
    protected fun runCmd(cmd: Int) = addCmd(cmd)
    fun toImageSpace2(posWS: Vector2): Vector2 = toImageSpace(posWS)
    protected fun getAnimationAngle(anim: String): Int = getAngleByAnimation(anim)
    protected fun getDirectionAngle(anim: String): Int = getAngleByAnimation(anim)
    protected fun updateFacing() = updateDirection()
    protected fun applyDirection() = updateDirection()
    protected fun stopTrack(trackIndex: Int, mixDuration: Float = 0f) = stopAnimation(trackIndex, mixDuration)
    protected fun checkTrackEnd(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) =
        simpleStateUpdateWaitTrack(trackIndex, dt, onFinish)
    protected fun moveWithTrack(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    protected fun resetPose() = resetTracks()
    fun clearCommands() = removeCmd()
    protected fun cancelCommands() = removeCmd()
    fun removeCmdIf(predicate: (Pair<Int, Int>) -> Boolean): Boolean = removeCmd(predicate)
    /**
     * addImmediateCmd, pushCmd, queueCmd and addWait all append to the end with parameter 0.
     */
    fun addImmediateCmd(cmd: Int) = addCmd(cmd)
    fun pushCmd(cmd: Int) = addCmd(cmd)
    fun queueCmd(cmd: Int) = addCmd(cmd)
    fun addWait(cmd: Int) = addCmd(cmd)
    /**
     * Unlike the adders, this enters the state at once and leaves the queue as it is.
     */
    fun interruptWithCmd(cmd: Int) = setState(cmd)
    protected fun addRouteNodes(from: Int, to: Int): Int = addRouteBetweenNodes(from, to)
    protected fun tryWalkTo(targetNodeId: Int): Int = addRouteToNode(targetNodeId)
    protected fun createSound(name: String): SoundEffect = getVillage().getSoundManager().getSound("village/$name")
    protected fun loadSoundEffect(name: String, loop: Boolean = false): SoundEffect = playSound(name, loop)
    protected fun updateSound(sound: SoundEffect) = updateSoundPosition(sound)
    fun attachActor(
        slot: String, bone: String, mass: Float, scale: Float, angBias: Float,
        sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float,
        discardSlot: Boolean, actorName: String
    ) = attachActorByName(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actorName)
    protected fun advanceTrack(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(trackIndex, dt, onFinish)
    /**
     * This overload enters a state at once, while the three-argument one waits on a track.
     */
    protected fun advanceTrack(state: Int) = setState(state)
    protected var stateParam1: Int
        get() = stateParam
        set(value) { stateParam = value }

    /**
     * Plays a sound by name after delayMs, without looping.
     */
    protected fun playSound(delayMs: Long, name: String) = playSoundDelayed(delayMs, name)
    fun getStateId(): Int = state
    /**
     * Returns the live trackSyncPairs list, so adding to it registers sync pairs until the next
     * setState.
     */
    protected val pendingCommands: MutableList<Pair<SpineTrackEntry, SpineTrackEntry>> get() = trackSyncPairs
    /**
     * Replaces the velocity vector, and the next physics step integrates from it.
     */
    protected fun applyVelocity(value: Vector3) { velocity = value }
    protected fun advanceAnimation(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) = simpleStateUpdateWaitTrack(trackIndex, dt, onFinish)
    protected fun requireSpineObject(): SpineObject = spineObject
    protected fun clearTracks() = resetTracks()
    fun addCmdAfter(cmd: Int) = addCmd(cmd)
    fun scheduleCmd(cmd: Int) = addCmd(cmd)
    fun addMoveCmd(cmd: Int) = addCmd(cmd)
    protected fun requestState(state: Int) = setState(state)
    protected fun randomSource(): Random = random
    protected val sceneActor: SpineActor get() = actor
    protected fun walkTo(targetNodeId: Int): Int = addRouteToNode(targetNodeId)
    fun clearCmds() = removeCmd()
    protected fun isLogEnabled(): Boolean = debug
    protected val randomGenerator: Random get() = random
    protected fun updateSequenceAnimActor(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    protected fun updateCharacterDirection() = updateDirection()
    protected val currentAnimNames: Array<String> get() = trackAnimNames
    /**
     * Returns the same Random as random.
     */
    protected val weatherModel: Random get() = random
    protected fun updateAnimation(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    @JvmName("getElapsedFn") protected fun getElapsed(): Float = elapsedTime
    protected fun isStateFlag(flag: Int): Boolean = hasFlag(flag.toUInt())
    protected fun playStateAnim(state: Int) = setState(state)
    protected fun playTransitionAnim(trackIndex: Int, name: String, loop: Boolean) = playAnimation(trackIndex, name, loop)
    /**
     * This overload plays nothing; it waits on the track like simpleStateUpdateWaitTrack.
     */
    protected fun playAnimation(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    protected fun getEventSource(): EventBus = getEventBus()
    protected fun isVerbose(): Boolean = debug
    protected fun getWorldPosition(): Vector2 = getWorldPos()
    protected fun changeState(state: Int) = setState(state)
    /**
     * The skeleton's atlas is named after this actor, and no load callback is passed.
     */
    protected fun createSpineActor(skeletonName: String, defAnimation: String, scale: Float): SpineActor = loadSkeleton(skeletonName, defAnimation, scale) {}
    @get:JvmName("timerValue") @set:JvmName("timerValue") protected var timer by this::timerMs
    protected fun stepTrack(trackIndex: Int, dt: Float) = simpleStateUpdateWaitTrack(trackIndex, dt)
    protected fun playSoundAfter(delayMs: Long, sound: SoundEffect) = playSoundDelayed(delayMs, sound)
    /**
     * anchorPos reads and writes moveStart, the start of the current move step.
     */
    protected var anchorPos by this::moveStart
    /**
     * The script's running flag, not the run-mode check isRunning().
     */
    protected val isActive: Boolean get() = isRunning
    protected fun refreshPose() = updateDirection()
}
