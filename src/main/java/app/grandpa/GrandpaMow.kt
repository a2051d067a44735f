/*
 * Drives the grandpa actor through a lawn-mowing routine by queuing numbered commands. States 2000
 * and above are handled here: the mowing stretch, a one-shot animation, a line start and the mower
 * toggle. Lower states go to GrandpaHomeActor. onInit places the actor and queues setup,
 * onCommandsEmpty keeps refilling the queue with stretches and turns, and update moves the actor
 * during state 2000 until the stretch length is covered. A "rain" event, or getElapsed() above
 * 180, switches the routine to its finishing commands, and lower mood makes slower, sweating
 * stretches more likely.
 */
package app.grandpa

import app.mood.MoodIndicator
import app.actor.SpineActor
import rs.core.p
import math.Vector2
import app.core.DebugFlags
import util.NumberUtil
import events.EventBus as EventSource

class GrandpaMow : GrandpaHomeActor, EventSource.EventListener {
    /**
     * Index map: 0 mow loop, 1 start, 2 finish, 3 rotation, 4 sweat, 5 forgot_something. State
     * 2003's param indexes it directly, and state 2000 uses newState - 2000 = 0.
     */
    private val animNames: Array<String>
    /**
     * Set by the rain event. Once true, the next stretch stops early and onCommandsEmpty queues
     * the finishing commands.
     */
    private var mowerDone = false
    private var mowerOn = false
    /**
     * startPos is where the current stretch began, and update measures covered distance from it.
     * targetPos is taken at each line start (2004), and onCommandsEmpty measures drift from it.
     */
    private var startPos = Vector2(0f, 0f)
    private var targetPos = Vector2(0f, 0f)
    /**
     * Time scale for this class's own animations, refreshed in update as 1 / playback speed.
     */
    private var walkScale = 1f
    private val mood: MoodIndicator

    companion object {

    }

    constructor(controller: SceneController, actor: SpineActor, mood: MoodIndicator, mode: Int = 0) : super("grandpa_mow", controller, actor, mode) {

        this.mowerDone = false
        this.mowerOn = false
        this.startPos = Vector2(0.0f, 0.0f)
        this.targetPos = Vector2(0.0f, 0.0f)
        this.walkScale = 1.0f
        this.animNames = arrayOf("mow/mow", "mow/mow_start2", "mow/mow_finish2", "mow/rotation", "mow/mow_sweat", "mini_scene/forgot_something")
        this.mood = mood
        this.setDirectionLocked(true)

    }

    /**
     * Queues a mowing prelude; command 1009 is added only when mood is full and no item is in
     * hand.
     */
    private fun scheduleMowing() {
        pushCmd(501)
        if (mood.isFullMood() && !hasHandItem()) {
            pushCmd(1009)
        }
        pushCmd(7)
        addCmd(2003, 5)
        addCmd(502, 0)
        pushCmd(18)
        addCmd(500, 0)
        addCmd(4, 1000)
    }

    /**
     * Attaches the mower to the second hand, with the offset (-7, 90) rotated by -162 and an angle
     * of -162, or detaches it by name.
     */
    private fun setMowerVisible(value: Boolean) {
        mowerOn = value
        if (mowerOn) {
            this.attachItemToHand2(0, 0, "mower", null as String?, 0.0f, -1.0f, Vector2(-7.toFloat(), 90.toFloat()).rotate(-162f), Vector2(0.0f), 0f, -162f)
        } else {
            detachItem("mower")
        }
    }

    override fun setState(newState: Int, param: Int) {
        if (DebugFlags.enabled && this.isDebug()) {
            p("===" + this.actor.getName() + ".setState(" + this.getCmdName(newState) + ", " + param + ")")
        }
        // States below 2000 go entirely to the superclass, which sets its own state.
        if (newState < 2000) {
            super.setState(newState, param)
            return
        }
        this.setCurrentState(newState)
        this.setStateParam(param)
        when (newState) {
            2000 -> {
                this.startPos = this.getWorldPos()
                // Records where the stretch starts and loops the mow animation; update ends it.
                this.playTransitionAnim(0, animNames[newState - 2000], true)
            }
            // Plays animNames[param] once, e.g. param 4 gives mow/mow_sweat.
            2003 -> this.playTransitionAnim(0, animNames[this.getStateParam()], false)
            2004 -> {
                this.targetPos = this.getWorldPos()
                this.playStateAnim(3)
            }
            2005 -> {
                // Param 1 shows the mower; any other value hides it.
                setMowerVisible(this.getStateParam() == 1)
                playStateAnim(3)
            }
        }


    }

    override fun getRotationAnimation(walkAnim: String, isStandingStill: Boolean): String? {
        // The mow or sweat walk returns the mow rotation when standing, and finish or
        // forgot_something returns "rotation/0". While moving, these four return null; every other
        // animation is left to the superclass.
        if (walkAnim == animNames[0] || walkAnim == animNames[4]) {
            if (isStandingStill) {
                return animNames[3]
            }
        } else if (walkAnim == animNames[2] || walkAnim == animNames[5]) {
            if (isStandingStill) {
                return "rotation/0"
            }
        } else {
            return super.getRotationAnimation(walkAnim, isStandingStill)
        }
        return null
    }

    override fun getTrackSpeed(): Float {
        val entry = this.getSpine().state.getCurrent(0)
        var v = 0.0f
        if (entry == null) return 0f
        val name = entry.getAnimationName() ?: return 0f
        // Loop phase in [0, 1): track time 3.5 with duration 2 gives 1.75 % 1 = 0.75, inside 0.596
        // to 0.851, so the mow loop moves at 0.4 times walk speed there and 0 elsewhere.
        val p = entry.getTrackTime() / entry.getTrackDuration() % 1.0f
        if (name == animNames[0]) {
            if (0.59574467.toFloat() <= p && p <= 0.85106385.toFloat()) {
                v = this.getWalkSpeed() * 0.4.toFloat()
            }
        } else {
            v = super.getTrackSpeed()
        }
        return v
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // Leaving the finish animation blends over 0.1; entering the start animation cuts with 0.
        return if (setOf(animNames[2]).contains(cur)) {
            0.1.toFloat()
        } else {
            if (setOf(animNames[1]).contains(next)) {
                0.0.toFloat()
            } else {
                super.getTransitionMix(cur, next)
            }
        }
    }

    override fun onCommandsEmpty() {
        var isMowing: Boolean
        // The actor counts as mowing when the first current animation is the mow loop.
        val index0 = getAnimationNames()[0]

        isMowing = setOf(animNames[0]).contains(index0)


        if (!(this.mowerDone || this.getElapsed() > 180.0F)) {
            // Chance of a slow stretch is sqrt(1 - mood): mood 0.75 gives 0.5, and full mood 1
            // gives 0, so no sweat.
            val distance = Math.sqrt((1.0f - this.mood.getMoodLevel()).toDouble()).toFloat()
            val isSlow: Boolean = this.getRandom().nextFloat() < distance
            if (isMowing) {
                // Drift from the line start. More than 125 right queues a turn with 502 param 0,
                // more than 125 left with 502 param 1. Either way a new line start and a 150
                // stretch follow.
                val x = this.actor.getWorldX() - this.targetPos.values()[0]
                if (x > 0.0F && Math.abs(x) > 125.0F) {
                    if (isSlow) {
                        this.addCmd(2003, 4)
                    }

                    this.addCmd(502, 0)
                    this.pushCmd(2004)
                    this.addCmd(2000, 150)
                } else if (x < 0.0F && Math.abs(x) > 125.0F) {
                    if (isSlow) {
                        this.addCmd(2003, 4)
                    }

                    this.addCmd(502, 1)
                    this.pushCmd(2004)
                    this.addCmd(2000, 150)
                } else if (isSlow) {
                    this.addCmd(2000, 75)
                    this.addCmd(2003, 4)
                    this.addCmd(2000, 75)
                } else {
                    this.addCmd(2000, 150)
                }
            } else {
                // Not mowing yet: mower command 2005 with param 0 and the start animation, then a
                // line start and a stretch.
                this.addCmd(2005, 0)
                this.addCmd(2003, 1)
                this.pushCmd(2004)
                if (isSlow) {
                    this.addCmd(2000, 75)
                    this.addCmd(2003, 4)
                    this.addCmd(2000, 75)
                } else {
                    this.addCmd(2000, 150)
                }
            }
        } else {
            // Finishing: the finish animation, mower command with param 1, then base commands 14,
            // 18, 500 and 5.
            this.addCmd(2003, 2)
            this.addCmd(2005, 1)
            this.addCmd(14, 2)
            this.pushCmd(18)
            this.addCmd(500, 0)
            this.addCmd(5, 0)
        }
    }

    override fun onInit() {
        // Random factor from 0.4 to 0.6 for the share of the node 0 to node 2 offset.
        val distance = 0.4.toFloat() + 0.2.toFloat() * this.getRandom().nextFloat()
        // Takes the offset from node 0 to node 2 and scales it by a random factor from 0.4 to
        // 0.6.
        val diff = this.getRouteGraph().getNode(2).getPosition().add(this.getRouteGraph().getNode(0).getPosition().scale(-1.0f)).scale(distance)
        this.pushCmd(1001)
        this.pushCmd(1002)
        // State flag 1 starts the actor already in place at node 0 + diff in mode 2, without
        // walk-in commands. With node 0 at (0,0), node 2 at (200,100) and a factor of 0.5, that is
        // (100,50).
        if (this.isStateFlag(1)) {
            val p = this.getRouteGraph().getNode(0).getPosition().add(diff)
            this.actor.setWorldX(p.values()[0])
            this.actor.setWorldZ(p.values()[1])
            this.setMode(2)
        } else {
            // One chance in five of queuing the mowing prelude before the walk-in.
            if (this.getRandom().nextInt(5) == 0) {
                this.scheduleMowing()
            }
            this.addCmd(2005, 1)
            this.pushCmd(18)
            this.pushCmd(501)
            if (mood.isFullMood() && !hasHandItem()) {
                pushCmd(1009)
            }
            // Commands 12 and 13 get the negated diff components, truncated to Int.
            this.addCmd(12, -diff.values()[0].toInt())
            this.addCmd(13, -diff.values()[1].toInt())
            this.addCmd(11, 0)
            this.addCmd(502, 1)
        }
        super.onInit()
        // Subscribes after super.onInit; onDispose removes this listener.
        this.getEventSource().subscribe("rain", this)

    }

    override fun findTransitionAnims(cur: String, next: String): Array<String>? {
        // From the finish animation, only the two diagonal walks get dedicated rotation
        // transitions; other targets get none.
        return if (cur == animNames[2]) {
            if (next == "walk/diagonal_walk_45") {
                arrayOf("rotation_walk/0_to_45")
            } else {
                if (next == "walk/diagonal_walk_from_45") {
                    arrayOf("rotation_walk/0_to_back45")
                } else null
            }
        } else {
            super.findTransitionAnims(cur, next)
        }
    }

    override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
        // Only this class's own animations use walkScale, e.g. playback speed 2 gives 0.5.
        return if (animNames.contains(name)) {
            this.walkScale
        } else {
            super.getTrackTimeScale(trackIndex, name)
        }
    }

    override fun update(dt: Long) {
        super.update(dt)
        this.walkScale = 1.0F / this.getPlaybackSpeed()
        val time = dt.toFloat() / 1000.0F

        when (this.getState2()) {
            2000 -> {
                // Pushes along the facing sign at track speed; a zero track speed uses 6 as the
                // force time. The stretch ends on rain, getElapsed() above 180, or distance
                // reaching the param (150 or 75).
                val sign = NumberUtil.sign(this.getFacingDirection())
                val trackSpeed = this.getTrackSpeed()
                val speedT = if (trackSpeed > 0.0f) this.getTransitionTime() else 6.0f
                this.applyForce(Vector2(trackSpeed * sign, 0f), speedT, time)
                val distance = Math.abs(this.actor.getWorldX() - this.startPos.values()[0])
                if (this.mowerDone || this.getElapsed() > 180.0F || distance >= this.getStateParam().toFloat()) {
                    this.playStateAnim(3)
                }
            }
            // Advances track 0 by dt converted to seconds.
            2003 -> this.playAnimation(0, time)
        }


    }

    /**
     * Every event is cast to EventMessage; only "rain" changes anything.
     */
    override fun onEvent(`object`: Any) {
        onRainEvent((`object` as EventSource.EventMessage))
    }

    fun onRainEvent(event: EventSource.EventMessage) {
        if (event.getName() == "rain") {
            this.mowerDone = true
        }
    }

    override fun onActorStart() {
        super.onActorStart()
        // Starts the mower item's "animation" at rate 1.
        this.playItemAnimation("mower", "animation", 1.0F)
    }

    /**
     * Unsubscribes from events and detaches the mower.
     */
    override fun onDispose() {
        super.onDispose()
        this.getEventSource().removeListener(this)
        this.setMowerVisible(false)
    }

    /**
     * Labels for the debug log in setState.
     */
    override fun getCmdName(value: Int): String {
        return when (value) {
            2000 -> "MOWS"
            2003 -> "ACTION"
            2004 -> "BEGIN_LINE"
            2005 -> "SHOW_MOWER"
            else -> super.getCmdName(value)

        }
    }
}
