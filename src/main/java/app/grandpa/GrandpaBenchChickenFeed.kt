/*
 * Keeps a Spine actor seated on the bench. setUpActor queues a chain of base commands that ends in
 * the sit state (2000) and a first action with param 3. setState handles states 2000 to 2002
 * itself and passes lower ones to the base class. Each time the command queue empties,
 * onCommandsEmpty queues another weighted random action, or a get-up sequence once rain has
 * arrived or elapsed passes 120. updateFrame advances the animation, damps the actor's height, and
 * feeds the chickens once, halfway through the feeding action.
 */
package app.grandpa

import app.actor.SpineActor
import app.mood.MoodIndicator
import collection.ArrayUtils
import app.core.DebugFlags
import events.EventBus.EventListener
import events.EventBus.EventMessage
import math.MathUtil
import util.WeightedRandomPicker
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import util.WeightedItem

class GrandpaBenchChickenFeed(
    controller: SceneController,
    actor: SpineActor,
    private val mood: MoodIndicator,
    value: Int = 0
) : GrandpaHomeActor("grandpa_bench_chicken_feed", controller, actor, value), EventListener {
    /**
     * Takes the initial value from controller.getWalkerState().
     */
    constructor(controller: SceneController, actor: SpineActor) : this(controller, actor, controller.getWalkerState())

    private var isRaining = false

    /**
     * getTrackTimeScale applies this to every bench animation, so a playbackSpeed of 2 plays them
     * at 0.5.
     */
    private var speedScale = 1f / playbackSpeed

    /**
     * Set again on each 2002 entry and cleared after feeding, so feed(34) fires at most once per
     * action.
     */
    private var actionPending = true

    private val animNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )

    /**
     * Yields the 2002 param, which indexes animNames: idle_1 and idle_2 a quarter of the time
     * each, and feed_chicken (3) half the time.
     */
    private val actionChooser = WeightedRandomPicker(
        arrayOf(
            WeightedItem(1f, 1),
            WeightedItem(1f, 2),
            WeightedItem(2f, 3)
        )
    )

    init {
        gravityEnabled = false
        linkedObjects.add(worldModel.bench)
    }

    override fun setState(state: Int, param: Int) {
        if (DebugFlags.enabled && isDebug) log("===" + actor.name + ".setState(" + this.getCmdName(state) + ", " + param + ")")
        // Commands below 2000 belong to the base class and skip the bench state bookkeeping.
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        currentState = state
        stateParam = param
        when (state) {
            2000 -> {
                // For 2000 the index is 0, so the actor plays bench_sit.
                val name = this.animNames[state - 2000]
                playAnimation(0, name, false)
            }

            // Getting up reuses the sit animation, with extra flags passed to playAnimation.
            2001 -> playAnimation(
                0,
                this.animNames[0],
                false,
                false,
                true
            )

            2002 -> {
                // Re-arms the feed trigger that updateFrame checks.
                actionPending = true
                playAnimation(
                    0,
                    this.animNames[stateParam],
                    false
                )
            }
        }
    }

    override fun getRotationAnimation(walkAnim: String, resolved: Boolean): String? {
        if (walkAnim == animNames[0]) {
            return if (resolved) {
                "rotation/0"
            } else {
                null
            }
        }
        return super.getRotationAnimation(walkAnim, resolved)
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // A sit-to-sit transition blends over 0.1 instead of the base mix.
        if (cur == next && cur == animNames[0]) return 0.1f
        return super.getTransitionMix(cur, next)
    }

    override fun onCommandsEmpty() {
        // Idling continues while dry and elapsed is at most 120, so 120 still picks an action but
        // 120.5 starts the get-up sequence.
        if (!isRaining && !(elapsed > 120f)) {
            this.addCmd(2002, actionChooser.pick())
        } else {
            this.addCmd(2001, 0)
            this.addCmd(14, 2)
            this.addCmd(18)
            this.addCmd(500, 0)
            this.addCmd(5, 0)
        }
    }

    override fun initialize() {
        super.initialize()
        // The rain listener is attached only in setUpActor, after super.setUpActor.
        timelineLayer.removeListener(this)
    }

    override fun getCmdName(i: Int): String {
        return when (i) {
            2000 -> "SIT"
            2001 -> "GETUP"
            2002 -> "ACTION"
            else -> super.getCmdName(i)
        }
    }

    override fun setUpActor() {
        this.addCmd(1001, 0)
        this.addCmd(1002, 0)
        this.addCmd(18)
        this.addCmd(501)
        if (mood.isHappy() && !isBlocked()) {
            this.addCmd(1009, 0)
        }
        this.addCmd(12, worldModel.benchPlaces.getX(actor))
        this.addCmd(11, 34)
        this.addCmd(2000, 0)
        // The first action is always the chicken feeding.
        this.addCmd(2002, 3)
        super.setUpActor()
        timelineLayer.addListener("rain", this)
    }

    override fun updateFrame(elapsed: Long) {
        super.updateFrame(elapsed)
        val deltaS = elapsed * 0.001f
        if (currentState in 2000..2002) {
            val track: SpineTrackEntry? = trackEntries[0]
            // The feeding animation throws the feed halfway through, once per action
            if (stateParam == 3 && actionPending && track != null) {
                // This is the fraction of the clip played: a trackTime of 1.2 over a duration of
                // 2.0 gives 0.6, which passes 0.5 and feeds.
                val portion: Float = track.trackTime / track.trackDuration
                if (portion > 0.5f) {
                    worldModel.chickens.feed(34)
                    actionPending = false
                }
            }
            updateAnimation(0, deltaS)
            updateMotion(deltaS)
            // Depth follows the route graph at the current position, plus 1.
            actor.setWorldZ(routeGraph.positionAt(worldPos).values[1] + 1f)
            when (currentState) {
                2000 -> {
                    // While sitting, the height eases toward -20 at rate 2 each frame.
                    val startValue = -20f
                    actor.setWorldY(MathUtil.damp(actor.worldY, startValue, 2f, deltaS))
                }

                2001 -> actor.setWorldY(
                    MathUtil.damp(
                        actor.worldY,
                        0f,
                        2f,
                        deltaS
                    )
                )

                else -> actor.setWorldY(-20f)
            }
        }
    }

    override fun onEvent(event: Any) {
        // Assumes every event delivered here is an EventMessage.
        handleRainEvent(event as EventMessage)
    }

    override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
        if (ArrayUtils.contains(animNames, name)) {
            return speedScale
        }
        return super.getTrackTimeScale(trackIndex, name)
    }

    fun handleRainEvent(e: EventMessage) {
        // Rain sets the flag that ends idling in onCommandsEmpty and queues command 9 at once.
        if (e.type == "rain") {
            isRaining = true
            this.addCmd(9, 0)
        }
    }

    companion object {
    }
}
