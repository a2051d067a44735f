/*
 * Drives the grandpa's mushroom-picking scene. Between moves toward the basket route node, it
 * queues random mini-scene commands. setState maps these from the 2000 range onto the two entries
 * of animations, and updateFrame then advances them by hand. onStart must run first, because it
 * sets target from the basket node that chooseNextAction measures against, and it also attaches
 * the basket and subscribes to "rain". A "rain" event, or more than 120 elapsed seconds, switches
 * chooseNextAction to a closing command sequence.
 */
package app.grandpa

import app.mood.MoodIndicator
import events.EventBus.EventListener
import events.EventBus.EventMessage
import math.Vector2
import util.WeightedRandomPicker
import rs.core.p
import app.core.DebugFlags
import app.actor.SpineActor

class MushroomsScene(controller: SceneController, actor: SpineActor, private val mood: MoodIndicator, endingIndex: Int = 0): GrandpaHomeActor("grandpa_mushrooms", controller, actor, endingIndex), EventListener {
    constructor(controller: SceneController, actor: SpineActor, endingIndex: Int = 0) : this(controller, actor, controller.getWalkerState(), endingIndex)

    private var rainStarted = false
    /**
     * Indexed by IT_SEEMS and PLUCK, so command 2000 plus an index picks that entry.
     */
    private val animations = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    private var target = Vector2(0f, 0f)
    /**
     * Fixed once at construction; with playbackSpeed 2 the mini animations run at 0.5.
     */
    private val frameScale = 1f/playbackSpeed
    /**
     * Route node id of the basket, used both to look up target and as a command parameter.
     */
    private val basketPoint = 36

    override fun setState(cmd: Int, params: Int) {
        if (DebugFlags.enabled && isDebug) p("===${actor.name}.setState(${getCmdName(cmd)}, $params)")
        // Commands below 2000 belong to the base class; only the mini scenes are handled here.
        if (cmd < 2000) {
            super.setState(cmd, params)
            return
        }
        currentState = cmd
        stateParam = params
        when (cmd) {
            2000 + IT_SEEMS,
            2000 + PLUCK -> startAnimation(0, animations[cmd - 2000])
        }

    }

    override fun getRotationAnimation(walkAnim: String, forward: Boolean): String? {
        if (walkAnim == animations[IT_SEEMS] || walkAnim == animations[PLUCK]) {
            return if (forward) "rotation/0" else null
        }
        return super.getRotationAnimation(walkAnim, forward)
    }

    override fun chooseNextAction() {
        // Once rain has been seen or 120 seconds have passed, only the closing sequence is queued,
        // so the scene winds down instead of picking again.
        if (rainStarted || elapsed > 120) {
            addCmd(14, 2)
            addCmdAfter(18)
            addCmd(500, 0)
            addCmd(5, 0)
            moveSpeed = 1.0f
            return
        }
        // 0 means no mini scene this time
        when (WeightedRandomPicker(arrayOf(Pair(1f, 0), Pair(1f, 1), Pair(1f, 2))).pick()) {
            1 -> addCmd(2000 + IT_SEEMS, 0)
            2 -> addCmd(2000 + PLUCK, 0)
        }
        val dx = target.x - worldPos.x
        // backward is 1 when the actor faces direction 2, otherwise 0.
        val backward = if (actor.direction == 2) 1 else 0
        // Queues 502 when the basket lies more than 700 away while facing direction 2, or lies
        // behind (dx below 0) while facing the other way; otherwise steps relative to the basket.
        if (dx > 700 && backward != 0 || dx < 0 && backward == 0) {
            addCmd(502, backward)
        }
        else {
            // The parameter is the negated distance shifted by 50 toward the facing side: dx 300
            // facing forward gives -300 + 50 = -250.
            addCmd(12, -dx.toInt() + if (backward != 0) -50 else 50)
            addCmd(11, basketPoint)
            moveSpeed = 0.6f
        }
    }

    override fun initialize() {
        super.initialize()
        detachItem("basket")
        timelineLayer.addListener(this)
    }

    override fun getCmdName(value: Int): String = when(value) {
        2000 + IT_SEEMS -> "IT_SEEMS"
        2000 + PLUCK -> "PLUCK"
        else -> super.getCmdName(value)
    }

    override fun onStart() {
        target = getRouteGraph().getNode(basketPoint).worldPosition
        addCmd(1001, 0)
        addCmd(1002, 0)
        // With test flag 1 the actor is placed on the basket node at once instead of queuing the
        // approach.
        val testHome = testFlag(1)
        if (testHome) {
            actor.worldX = target.x
            actor.worldZ = target.y
        }
        else {
            addCmdAfter(18)
            addCmdAfter(501)
            if (mood.tryStretchGrandpa() && !hasHandItem) addCmd(1009, 0)
            addCmd(14, basketPoint)
        }
        directionLocked = true
        attachItem(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))
        super.onStart()
        timelineLayer.addEventListener("rain", this)
    }
    override fun updateFrame(ms: Long) {
        super.updateFrame(ms)
        // Milliseconds to seconds: 16 ms advances the mini-scene track by 0.016.
        val dt = ms/1000f
        when (currentState) {
            2000 + IT_SEEMS,
            2000 + PLUCK -> advanceTrack(0, dt)
        }
    }

    override fun onEvent(id: Any) {
        // Every event is cast to EventMessage; only type "rain" has an effect.
        handleRainEvent(id as EventMessage)
    }

    override fun getTrackTimeScale(track: Int, name: String): Float {
        // Only the two mini animations get frameScale; everything else keeps the base scaling.
        return if (animations.contains(name)) frameScale else super.getTrackTimeScale(track, name)
    }

    fun handleRainEvent(e: EventMessage) {
        if (e.type == "rain") {
            // Setting the flag makes the next chooseNextAction queue the closing sequence.
            rainStarted = true
            addCmd(9, 0)
        }
    }
    override fun onActorStart() {
        super.onActorStart()
        playSpineAnimation("basket", "animation", 1f)
    }

    companion object {
        const val IT_SEEMS = 0
        const val PLUCK = 1
    }
}
