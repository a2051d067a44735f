/*
 * Drives a chicken character that walks between route nodes, pecks for random spells and runs away
 * when disturbed. Work is queued with addCmd and played through setState: codes below 1000 go to
 * WalkingActor, while the two local codes start a timed peck animation or switch to running, and
 * doTick counts the peck time down. When the queue empties, onCommandsEmpty queues another peck
 * cycle at the current pose, so the actor loops by itself. A touch within 40, a book_fall event
 * within 100, an approaching cat or dog, or expiry of the startTimer countdown clears the queue
 * and queues a run whose path depends on pose. doStart registers the touch listener and event
 * subscription, and doFinish removes them.
 */
package game.chicken

import app.actor.SpineActor
import app.scene.WalkingActor
import app.core.DebugFlags
import math.MathUtil
import events.EventBus.EventListener
import events.EventBus.EventMessage
import math.Vector2
import math.Vector3
import kotlin.random.Random
import route.findNearestStep
import rs.core.logDebug
import rs.lib.mp.pixi.RsMotionEvent

class ChickenActor (actor: SpineActor): WalkingActor("chicken", actor), EventListener {
    /**
     * Countdown reduced by each tick's l in doTick; when it reaches zero or below, runAway is
     * called. Zero means no countdown is active.
     */
    private var timer2: Int = 0
    /**
     * Route node the chicken is treated as resting at; starts at 25 and is changed by peckAt,
     * scatter and onRouteStepDone.
     */
    var pose: Int = 25
        private set
    /**
     * runAway picks one of these at random from pose 25, and reaching either of them resets pose
     * to 25.
     */
    private val peckStates = listOf(27, 28)

    companion object {
        // States from 1000 up belong to this actor, lower ones are handled by the base class
        private const val CMD_PECK = 1000
        private const val CMD_START_RUN = 1001
    }

    init {
        setInertia(1f)
        setWalkSpeed(45f)
        setRunSpeed(300f)
        setTurnStart(1f)
        setTurnEnd(1f)
        setSpeedFactor(1f)
        setTransitionTime(4f)
    }

    /**
     * Ignored while a countdown is running, so startTimer(500) followed by startTimer(2000) still
     * fires after 500.
     */
    fun startTimer(i: Int) {
        if (timer2 > 0) return
        timer2 = i
    }

    /**
     * Drops the queue and any pending countdown, switches to walking speed, then queues a peck
     * cycle at node i.
     */
    fun graze(i: Int) {
        if (isDebug() && DebugFlags.verbose) {
            logDebug("===" + displayObject.getName() + ".graze()")
        }
        timer2 = 0
        setMoveType("walk")
        setMoveSpeed(getWalkSpeed())
        clearCommands()
        peckAt(i)
        setState(3)
    }

    /**
     * Random offset from Vector2.random(100f) with y scaled to a fifth. For node 34, y is forced
     * to zero or below; for 23, y is made non-negative and raised by 20, e.g. -8 becomes 28. Other
     * nodes keep it unchanged.
     */
    private fun computeTarget(i: Int): Vector2 {
        val e = Vector2.random(100f).mul(Vector2(1f, 0.2f))
        if (i != 23) {
            if (i == 34) {
                val f = -(Math.abs(e.getCoords()[1]))
                e.getCoords()[1] = f
            }
        } else {
            val f1 = Math.abs(e.getCoords()[1])
            e.getCoords()[1] = f1
            val f2 = e.getCoords()[1] + 20f;
            e.getCoords()[1] = f2;
        }
        return e
    }

    /**
     * Unless force is true, a running chicken is left alone. target is converted in place to the
     * parent's local space, then its distance to the actor's x and y is compared with radius.
     */
    private fun runAwayIfNear(target: Vector2, radius: Float, force: Boolean) {
        if (!force && isRunning()) return
        val tp = displayObject.parent
        tp?.globalToLocal(target, target)
        val d = MathUtil.distance(target.getCoords()[0], target.getCoords()[1], displayObject.getX(), displayObject.getY())
        if ( d < radius) {
            runAway()
        }
    }

    private fun onStageMotion(motionEvent: RsMotionEvent) {
        // Every motion event is marked consumed, even one that does not trigger a run.
        motionEvent.consumed = true
        if (motionEvent.isDown()) {
            if (motionEvent.isCanceled()) return
            if (displayObject.parent == null) return
            runAwayIfNear(Vector2(motionEvent.getX(), motionEvent.getY()), 40f, true)
        }
    }

    /**
     * For a pose other than 23, 25 or 34, the queue is only cleared and setState(3) is called with
     * nothing queued.
     */
    private fun runAway() {
        if (isDebug() && DebugFlags.verbose) {
            logDebug("===" + displayObject.getName() + ".runAway()")
        }
        clearCommands()
        when (pose) {
            23 -> {
                addCmd(CMD_START_RUN, 0)
                addCmd(1, 18)
                addCmd(1, 28)
            }
            25 -> {
                addCmd(CMD_START_RUN, 0)
                addCmd(1, peckStates.random(Random))
            }
            34 -> {
                addCmd(CMD_START_RUN, 0)
                addCmd(1, 3)
                addCmd(1, 26)
                addCmd(1, 28)
            }
        }
        setState(3)
    }

    /**
     * True only when the route step nearest the current world position is the pose node and the
     * chicken is not running.
     */
    fun isAtPose(): Boolean {
        val g = findNearestStep(getRouteGraph(), getWorldPos())
        return pose == g && !isRunning()
    }

    /**
     * Queues the offset's x and y under codes 12 and 13, then 11 if already at pose i, otherwise
     * updates pose and uses 15. Half the time an opening peck of 1000 to 2999 follows, then one or
     * two pairs of a code-2 entry of 3000 to 5999 and a peck of 5000 to 8999. Upper bounds are
     * exclusive, so nextInt(1, 3) yields 1 or 2.
     */
    private fun peckAt(i: Int) {
        val e = computeTarget(i)
        addCmd(12, e.getCoords()[0].toInt())
        addCmd(13, e.getCoords()[1].toInt())
        if (i == pose) {
            addCmd(11, i)
        } else {
            pose = i
            addCmd(15, i)
        }
        if (getRandom().nextBoolean()) {
            addCmd(CMD_PECK, Random.nextInt(1000, 3000))
        }
        val h = getRandom().nextInt(1, 3)
        for (i2 in 0 until h) {
            addCmd(2, Random.nextInt(3000, 6000))
            addCmd(CMD_PECK, Random.nextInt(5000, 9000))
        }
    }

    /**
     * Peck and idle blend into each other with a mix of 1 in either direction; all other pairs use
     * the base value.
     */
    override fun getTransitionMix(cur: String, next: String): Float {
        if (cur == "peck/default" && next == "idle/default") return 1f
        if (cur == "idle/default" && next == "peck/default") return 1f
        return super.getTransitionMix(cur, next)
    }

    /**
     * Does nothing while the skeleton has no state. While the ticker is paused, only a code-2
     * entry is queued instead of a new peck cycle.
     */
    override fun onCommandsEmpty() {
        if (getSpine().getState().isNull()) return
        if (landscapeView.renderer.ticker.isPaused()) {
            addCmd(2, Random.nextInt(3000, 6000))
        } else {
            peckAt(pose)
        }
    }

    /**
     * Casts without checking, so any non-EventMessage argument throws ClassCastException.
     */
    override fun onEvent(e: Any) {
        onBookFall(e as EventMessage)
    }

    protected override fun onApproach(data: ApproachData) {
        // Throws if the approach carries no cached actor.
        val cachedActor = data.getCachedActor() ?: throw IllegalStateException("Required value was null.".toString())
        val name = cachedActor.getName()
        if (name == "cat" || name == "dog") runAway()
    }

    /**
     * Reaching a peck node resets pose to 25; reaching 25 or 34 only resumes walking, and other
     * nodes are ignored.
     */
    protected override fun onRouteStepDone(i: Int) {
        if (peckStates.contains(i)) {
            startWalking()
            pose = 25
            return
        }
        if (i != 25 && i != 34) return
        startWalking()
    }

    /**
     * For a base move command while walking, speed triples when the actor is more than 200 from
     * node 25 on x and y; e.g. at 250 with walk speed 45 it becomes 135, otherwise it is the plain
     * walk speed.
     */
    override fun setState(i: Int, i2: Int) {
        if (isDebug() && DebugFlags.verbose) logDebug("===" + displayObject.getName() + ".setState(" + getCmdName(i) + ", " + i2 + ")")
        if (i < 1000) {
            super.setState(i, i2)
            if (WalkingActor.isMoveCommand(i)) {
                if (getMoveType() != "walk") return
                val e = getRouteGraph().getNode(25).getPosition()
                val e2 = getWorldPos().sub(e)
                val f = Math.sqrt((e2.getCoords()[0] * e2.getCoords()[0] + e2.getCoords()[1] * e2.getCoords()[1]).toDouble()).toFloat()
                if (f > 200.0f) {
                    setMoveSpeed(getWalkSpeed() * 3.0f)
                    return
                } else {
                    setMoveSpeed(getWalkSpeed())
                    return
                }
            }
            return
        }
        // Local codes are stored here instead and acted on through the value getState2 reads back.
        setCurrentState(i)
        setStateParam(i2)
        when (getState2()) {
            CMD_PECK -> {
                displayObject.setVisible(true)
                setTimer(i2.toLong())
                playAnimation(0, "peck/default", true)
            }
            CMD_START_RUN -> {
                displayObject.setVisible(true)
                setMoveType("run")
                // Run speed drops by 0 to 69, e.g. 300 becomes somewhere from 231 to 300, so each
                // run's speed varies slightly.
                setMoveSpeed(getRunSpeed() - getRandom().nextInt(70))
            }
        }
    }

    /**
     * The touch listener and subscription are added only after super.doStart and startScript; the
     * facing direction is chosen at random between 1 and 2.
     */
    protected override fun doStart() {
        getSpine().getSkeleton().setSkin("")
        displayObject.setVisible(true)
        setMoveSpeed(getWalkSpeed())
        setFacingDirection(if (getRandom().nextBoolean()) 1 else 2)
        super.doStart()
        startScript()
        getScene().getRenderer().requireStage().getOnMotion().add(::onStageMotion)
        getWorldModel().getEventBus().subscribe("book_fall", this)
        addApproach(ApproachData("cat", radius = 70f))
        addApproach(ApproachData("dog", radius = 110f))
    }

    /**
     * The runAway countdown is advanced before the base tick runs.
     */
    override fun doTick(l: Long) {
        if (timer2 > 0) {
            timer2 -= l.toInt()
            if (timer2 <= 0) {
                runAway()
            }
        }
        super.doTick(l)
        val dt = l * 0.001f
        when (getState2()) {
            1, 10, 11 -> {
                // While heading for node 2 or 34, a node y above 0.1 acts as a height cap: the
                // world Z is clamped to it and vertical velocity is zeroed.
                if ((currentCmd.second == 2) || (currentCmd.second == 34)) {
                    val routeStep = routeGraph.getNode(currentCmd.second).position
                    val tz = routeStep.getCoords()[1]
                    if (tz > 0.1f) {
                        if ((displayObject.getWorldZ() > tz)) {
                            getVelocity().getValues()[2] = 0.0f
                            displayObject.setWorldZ(routeStep.getCoords()[1])
                        }
                    }
                }
            }
            CMD_PECK -> {
                applyForceVector(Vector3(0f), getTransitionTime(), dt)
                // Each tick removes at most 50 from the peck timer, so a 200 tick still removes
                // only 50.
                setTimer(getTimer() - Math.min(50L, l))
                if (getTimer() <= 0) {
                    setState(3)
                }
            }
            // The start-run state lasts a single tick before setState(3) moves on.
            CMD_START_RUN -> {
                setState(3)
            }
        }
    }

    override fun doFinish() {
        super.doFinish()
        getScene().getRenderer().requireStage().getOnMotion().remove(::onStageMotion)
        getWorldModel().getEventBus().unsubscribe(this)
    }

    /**
     * Ignores other event types and chickens already running; the sender must be a WalkingActor or
     * this throws. Distance uses x and y only: an offset of (60, 80) gives 100 and does not
     * trigger, while (60, 70) does.
     */
    fun onBookFall(event: EventMessage) {
        if (event.getType() != "book_fall") return
        if (isRunning()) return
        val e = getWorldPos()
        val bookActor = (event.sender as? WalkingActor) ?: throw IllegalStateException("Required value was null.".toString())
        val e2 = e.sub(bookActor.getWorldPos())
        val dist = Math.sqrt((e2.getCoords()[0] * e2.getCoords()[0] + e2.getCoords()[1] * e2.getCoords()[1]).toDouble()).toFloat()
        if (dist < 100.0f) {
            runAway()
        }
    }

    /**
     * Unlike runAway, the destination is node i plus a computeTarget offset, and pose is left
     * unchanged.
     */
    fun runTo(i: Int) {
        if (isDebug() && DebugFlags.verbose) {
            logDebug("===" + displayObject.getName() + ".runTo()")
        }
        val e = computeTarget(i)
        clearCommands()
        addCmd(CMD_START_RUN, 0)
        addCmd(12, e.getCoords()[0].toInt())
        addCmd(13, e.getCoords()[1].toInt())
        addCmd(11, i)
        addCmd(8, 0)
        setState(3)
    }

    /**
     * Teleports the chicken to node i plus a random offset and the camera offset, writing the
     * offset's y to world Z. No commands are queued.
     */
    fun scatter(i: Int) {
        if (isDebug() && DebugFlags.verbose) {
            logDebug("===" + displayObject.getName() + ".scatter(" + i + ")")
        }
        val e = getRouteGraph().getNode(i).getPosition()
        val target = computeTarget(i)
        val e2 = e.add(target)
        displayObject.setWorldX(e2.getCoords()[0] + getCameraOffset().getCoords()[0])
        displayObject.setWorldZ(e2.getCoords()[1] + getCameraOffset().getCoords()[1])
        pose = i
    }

    override fun getCmdName(i: Int): String {
        return when (i) {
            CMD_PECK -> "PECK"
            CMD_START_RUN -> "START_RUN"
            else -> super.getCmdName(i)
        }
    }
}
