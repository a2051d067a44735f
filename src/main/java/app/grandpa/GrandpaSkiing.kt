package app.grandpa

import app.actor.SpineActor
import util.DirectionUtil
import events.EventBus.EventListener
import events.EventBus.EventMessage
import math.Vector2
import app.mood.MoodIndicator
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Skiing variant of the GrandpaHomeActor.

 * Responsibilities unique to this variant:
 * - Manage ski-specific animations (ski/push2, ski/walk2, ski/walk).
 * - React to timeline events (road warning, tractor disappearing).
 * - Provide movement speeds and per-animation time scale for the ski animations.
 */
class GrandpaSkiing(
    controller: SceneController,
    actor: SpineActor,
    mood: MoodIndicator,
    startPause: Int = 0
) : GrandpaHomeActor(PERSON_NAME, controller, actor, startPause), EventListener {

    companion object {
        const val PERSON_NAME = "grandpa_ski"
    }

    /**
     * Current animation index being played (refers to skiAnims).
     */
    private var animIndex = 0

    /**
     * Set by the "beware_road" event; changes the walk speeds.
     */
    private var turnedBack = false

    // Time scale for the ski animations: the inverse of the playback speed.
    private val animTimeScale = 1.0f / playbackSpeed

    // Available ski animations and their indices
    private val skiAnims = arrayOf(
        "ski/push2",   // 0
        "ski/walk2",   // 1
        "ski/walk"     // 2
    )

    /* ===== Initialization ===== */
    init {
        setTransitionTime(0.5f)
        // The skier starts on a fixed route through nodes 24, 5, 1, 21 and 22 until the queue
        // empties.
        setRouteGraph(worldModel.createRouteGraph().buildRoute(listOf(24, 5, 1, 21, 22)))
    }

    /* ===== Loading & startup ===== */

    /**
     * Position the skier on the screen (left or right), play a random ski animation, and subscribe to events.
     */
    override fun onLoad() {
        // Initial commands
        addCmd(1001)
        addCmd(1002)

        // Randomly start at the left or right edge.
        when (random.nextInt(2)) {
            0 -> positionSkier(0.0f)
            // The right start uses the full landscape width as screen X.
            1 -> positionSkier(landscape.getWidth())
        }

        super.onLoad()

        playRandomSkiAnim()
        updateSpeedFactor()

        // Subscribe to world events (road warning and disappearing actors).
        timelineLayer.subscribe("beware_road", this)
        timelineLayer.subscribe("disappear", this)
    }

    /* ===== Router integration ===== */

    /**
     * Called when the scheduler's command queue becomes empty.
     * Reset the route to the world default and reposition the skier at a screen edge.
     */
    override fun onCommandsEmpty() {
        // After the first pass the route is rebuilt from the world start node, and the skier
        // reenters from the edge it is nearer to.
        setRouteGraph(worldModel.createRouteGraph().buildRoute(worldModel.startNode))
        if (actor.worldX > 0.0f) {
            positionSkier(landscape.getWidth())
        } else {
            positionSkier(0.0f)
        }
        // Queueing a command keeps the queue from staying empty, so this hook runs again after
        // each pass.
        addCmd(5)
    }

    /* ===== Define events ===== */

    /**
     * Event bus callback used to react to timeline events such as "beware_road" and "disappear".
     */
    override fun onEvent(eventVal: Any) {
        val event = eventVal as EventMessage

        if (isDebug) p("===${actor.name}.onEvent(${event.name})")

        when (event.name) {
            "beware_road" -> {
                // Turn back and switch to the "ski/walk" animation.
                turnedBack = true
                // The old completion listener is removed so the interrupted animation does not
                // start a random animation.
                trackEntries[0]?.removeListener()
                // After the road warning the skier walks ("ski/walk") four times.
                playSkiAnim(2, 4)
            }

            "disappear" -> {
                // A disappearing tractor resets turnedBack.
                if (checkNotNull(event.target).actor.name == "tractor") {
                    turnedBack = false
                }
            }
        }
    }

    /**
     * Stop receiving timeline events.
     */
    override fun initialize() {
        super.initialize()

        timelineLayer.unsubscribe(this)
    }


    /* ===== Animation logic & tracks ===== */

    /**
     * While walking ("ski/walk") the speed is derived from the distance to the nearest route point.
     */
    override fun getSpeedFactor(): Float {
            // Without a current entry on track 0 the skier does not move.
            val entry = spine.state.getCurrent(0) ?: return 0.0f

            val animName = entry.animationName
            val trackTime = entry.trackTime

            if (animName == skiAnims[2]) {
                val nearest = routeGraph.nearestPoint(worldPos)
                return if (turnedBack) {
                    (worldPos.toArray()[1] - nearest.toArray()[1] - 20f) * -0.1f
                } else {
                    // The offset from the route is scaled by 0.1; for example being 20 units off
                    // gives a correction of 2.
                    val diff = (worldPos.toArray()[1] - nearest.toArray()[1]) * 0.1f
                    when (trackTime) {
                        in SpineTrackEntry.timeRange(10..21) -> animTimeScale * -1f - diff
                        in SpineTrackEntry.timeRange(32..43) -> animTimeScale * 1f - diff
                        else -> -diff
                    }
                }
            } else {
                return super.getSpeedFactor()
            }
        }

    /**
     * Sets the velocity from the facing direction and the current ski animation.
     */
    private fun updateSpeedFactor() {
        // adjust velocity by facing direction and ski movement type
        val dir = DirectionUtil.factor(facingDirection) * 0.8f * 0.5f
        // Z velocity is always zeroed; only X is driven by the animation index.
        velocity.toArray()[2] = 0.0f

        // Assign the X speed depending on anim index.
        velocity.toArray()[0] = dir * when (animIndex) {
            // For example facing factor 1 gives 1 * 0.4 * 12 = 4.8 for push2.
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0.0f
        }
    }

    /**
     * Shows the actor and stores its current world position as the anchor.
     */
    override fun applyRouteStep(step: Int): Boolean {
        actor.visible = true
        anchorPos = Vector2(actor.worldX, actor.worldZ)
        return true
    }

    /**
     * Movement speed of the ski animations within their moving frame ranges, zero outside them.
     */
    override fun getTrackSpeed(): Float {
        val entry = spine.state.getCurrent(0)
        if (entry == null)
            return 0.0f
        val animName = entry.animationName
        val trackTime = entry.trackTime

        return when (animName) {
            // Speed is nonzero only within the frames where the pole push or step moves the skier.
            skiAnims[0] -> if (trackTime in SpineTrackEntry.timeRange(4..13) || trackTime in SpineTrackEntry.timeRange(48..60))
                animTimeScale * 12f
            else
                0.0f
            skiAnims[1] -> if (trackTime in SpineTrackEntry.timeRange(4..14) || trackTime in SpineTrackEntry.timeRange(33..44))
                animTimeScale * 8f
            else
                0.0f
            skiAnims[2] -> if (trackTime in SpineTrackEntry.timeRange(10..21) || trackTime in SpineTrackEntry.timeRange(32..46))
                // After turning back the walk moves at half speed.
                animTimeScale * 5f * if (turnedBack) 0.5f else 1.0f
            else
                0.0f
            else -> super.getTrackSpeed()
        }
    }

    /**
     * Called on completion of a ski animation track - pick a new random animation to continue.
     */
    private fun onAnimationComplete() {
        if (isActive) {
            playRandomSkiAnim()
        }
    }

    /**
     * Choose a random ski animation and play it a few times (2 to 4). This method sets animIndex accordingly.
     */
    private fun playRandomSkiAnim() {
        val rndAnim = random.nextInt(skiAnims.size)
        // nextInt(2, 5) yields 2 to 4 repeats.
        playSkiAnim(rndAnim, random.nextInt(2, 5))
    }

    /**
     * Play the selected ski animation repeated 'repeat' times and register the completion handler.
     */
    private fun playSkiAnim(index: Int, repeat: Int) {
        val skiAnim = skiAnims[index]

        this.animIndex = index

        val count = repeat - 1

        for (i in 0 until count) {
            // The first play replaces the track; later plays are queued after it.
            playAnimation(0, skiAnim, false, i > 0)
        }

        // Only the last queued play gets the completion handler, so the next random animation
        // starts once all repeats finish.
        playAnimation(0, skiAnim, false, true)
                ?.runOnComplete { onAnimationComplete() }
    }

    /**
     * return time scale of the animation named name
     */
    override fun getTrackTimeScale(i: Int, name: String): Float {
        if (skiAnims.contains(name))
            return animTimeScale

        return super.getTrackTimeScale(i, name)
    }

    /**
     * Places the skier at screen position x on the route and queues its start commands.
     */
    private fun positionSkier(x: Float) {
        val s = Vector2(x, 0f)
        val isRight = x > landscape.getWidth() * 0.5f

        // The Z snap and screen X placement are repeated five times so the position can settle on
        // the route.
        for (i in 0..4) {
            val searchPos = Vector2(actor.worldX, actor.worldZ)
            val nearestPoint = routeGraph.nearestPoint(searchPos)
            actor.worldZ = nearestPoint.toArray()[1]

            actor.screenX = container.globalToLocal(s).toArray()[0]
        }

        if (isRight) {
            // The skier is pushed 45 units past the screen edge so it enters from off screen.
            actor.worldX += 45.0f

            setFacingDirection(1)
            addCmd(12, -50)
            addCmd(15, routeGraph.rightEdge())
        } else {
            actor.worldX -= 45.0f

            setFacingDirection(2)
            addCmd(12, 50)
            addCmd(15, routeGraph.leftEdge())
        }

        refreshPose()
        updateSpeedFactor()
    }
}
