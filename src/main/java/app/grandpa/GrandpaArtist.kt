/*
 * Drives a grandpa character who walks out to a spot, paints in one of two setups, and walks home,
 * by overriding the scene actor's command and animation hooks. onEnter picks the setup from
 * variant. For variant 1 it sends an "interaction_request" over the timeline layer, then falls
 * back to variant 0 unless flag 2 is set or a matching reply has set interactionState by the time
 * dispatch returns. onEnter then queues the walk, and queueActions queues the painting as a chain
 * of 2000 ("ACTION") commands whose parameter indexes the animations table. The other overrides
 * pick walk clips, speeds, time scales and blend times from that same table, so its index order
 * must stay as it is.
 */
package app.grandpa

import app.actor.SpineActor
import app.core.DebugFlags
import util.DirectionUtil
import math.MathUtil
import math.Vector2
import events.EventBus.EventListener
import events.EventBus.EventMessage
import rs.core.p
import ixnovio.GrandmaBenchSync
import ixnovio.SpinePairSync

class GrandpaArtist(controller: SceneController, actor: SpineActor, private var variant: Int, index: Int = 0): GrandpaHomeActor("grandpa_artist" , controller, actor, index), EventListener {
    private var interactionState = 0
    /**
     * Time scale for this actor's own clips, the reciprocal of playbackSpeed: at playbackSpeed 2
     * each clip runs at 0.5.
     */
    private var scaleFactor: Float
    /**
     * Indexed by the stateParam of command 2000 and by the overrides below; indices 2 to 5 and 21
     * are the clips that move the actor.
     */
    private val animations = arrayOf(
        "artist/home_out", // 0
        "artist/summer_tree/home_in", // 1
        "artist/walk", // 2
        "artist/summer_tree/walk2", // 3
        "artist/diagonal_walk_45", // 4
        "artist/diagonal_walk_from_45", // 5
        "artist/start", // 6
        "artist/summer_tree/finish", // 7
        "artist/summer_tree/paint_1", // 8 ...
        "artist/summer_tree/paint_2",
        "artist/summer_tree/paint_3",
        "artist/summer_tree/paint_4",
        "artist/summer_tree/paint_5",
        "artist/summer_tree/paint_6",
        "artist/summer_tree/idle_1", // 14 ...
        "artist/summer_tree/idle_2",
        "artist/summer_tree/idle_3",
        "artist/summer_tree/idle_4",
        "artist/summer_tree/idle_5",
        "artist/summer_tree/idle_6",
        "artist/monalisa/home_in", // 20
        "artist/monalisa/walk2", // 21
        "artist/monalisa/finish", // 22
        "artist/monalisa/paint_1", // 23 ...
        "artist/monalisa/paint_2",
        "artist/monalisa/paint_3",
        "artist/monalisa/paint_4",
        "artist/monalisa/paint_5",
        "artist/monalisa/paint_6",
        "artist/monalisa/idle_1", // 29 ...
        "artist/monalisa/idle_2",
        "artist/monalisa/idle_3",
        "artist/monalisa/idle_4",
        "artist/monalisa/idle_5",
        "artist/monalisa/idle_6",
        "artist/monalisa/idle_7",
        "artist/monalisa/start"
    )

    /* CharacterActor's home-out timings, under the names this scene sets. */
    @set:JvmName("animTimeOffsetFn") private var animTimeOffset by this::homeOutTimeOffset
    @set:JvmName("completionMarginFn") private var completionMargin by this::motionCompletionMargin

    init {
        scaleFactor = 1.0F / playbackSpeed
        animTimeOffset = 1.2f
        this.completionMargin = 0.1f
    }

    override fun homeOutAnimations(z: Boolean): Pair<String, String> {
        facingDirection = 1
        resetFrame()
        // require throws IllegalArgumentException when z is false, so a caller only ever gets the
        // home_out pair.
        require(z)
        return Pair(if (z) animations[0] else "", "artist/home_out")
    }

    override fun setState(cmdIndex: Int, stateParam: Int) {
        if (DebugFlags.enabled && isDebug) p("===${actor.name}.setState(${getCmdName(cmdIndex)}, $stateParam)")
        // Command 500 and every command from 2000 up are recorded as the current state here; only
        // 500 and 2000 act, and the others above 2000 just set the state.
        if (cmdIndex >= 2000 || cmdIndex == 500) {
            currentState = cmdIndex
            this.stateParam = stateParam
            when (cmdIndex) {
                500 -> {
                    homeState()
                }
                2000 -> {
                    // stateParam must be a valid index into animations, or this throws.
                    playAnimation(0, animations[stateParam], false)
                }
            }
            return
        }
        super.setState(cmdIndex, stateParam)
    }

    override fun getMoveSpeed(): Float {
            // With nothing playing on track 0 the actor does not move.
            when (spine.state.getCurrent(0)?.animationName ?: return 0f) {
                in animations.slice(2..5), animations[21] -> return walkSpeed * speedMultiplier
            }
            return super.getMoveSpeed()
        }

    /**
     * A result of 0 cuts straight to the next clip with no blend; the pairs below are joined by
     * hard cuts, and any other pair keeps the base's mix.
     */
    override fun getTransitionMix(cur: String, next: String): Float {
        if (cur == "" && next == animations[6]) return 0f
        if (next == animations[0]) return 0f
        if (next == animations[1] || next == animations[20]) return 0f
        when (cur) {
            animations[7] -> if (next == animations[3]) return 0f
            animations[21] -> if (next == animations[22]) return 0f
            animations[36] -> return 0f
        }
        if (cur == animations[22] || next == animations[22]) return 0f
        return super.getTransitionMix(cur, next)
    }

    override fun queueActions() {
        // Drops any bench link made by handleInteraction before the commands are queued.
        collisionArea?.releaseLinks()
        collisionArea = null
        // Variant 0 queues start, then six paint steps, each preceded by its matching idle with
        // chance 1 in 3 (for i = 2: maybe idle_3 at 16, then paint_3 at 10), then finish.
        if (variant == 0) {
            addCmd(2000, 6)
            for (i in 0..5) {
                if (random.nextInt(3) == 0) addCmd(2000, i + 14)
                addCmd(2000, i + 8)
            }
            addCmd(2000, 7)
        }
        // After painting, commands 1, 18, 500 (home-in through setState) and 5 follow in this
        // order for both variants.
        addCmd(1, 2)
        queueCmd(18)
        queueCmd(500)
        queueCmd(5)
    }

    override fun initialize() {
        super.initialize()
        // Removes this actor from the timeline layer's listeners, undoing the registration onEnter
        // makes for variant 1.
        timelineLayer.removeListener(this)
    }

    override fun getCmdName(cmdIndex: Int): String {
        return if (cmdIndex == 2000) "ACTION" else super.getCmdName(cmdIndex)
    }

    override fun onEnter() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        var standingIndex: Int
        var startPoint: Vector2
        // The request carries layerIndex, and a reply handled in handleInteraction sets
        // interactionState.
        if (variant == 1) {
            timelineLayer.addListener("interaction_response", this)
            timelineLayer.dispatch(EventMessage("interaction_request", this, this.layerIndex))
            // With no reply (interactionState still 0) and flag 2 clear, variant is rewritten to 0
            // for everything after this point.
            if (!testFlag(2) && interactionState == 0) {
                variant = 0
            }
        }
        if (variant == 1) {
            standingIndex = 7
            startPoint = Vector2(0f, -20f)
        } else {
            standingIndex = 0
            // Variant 0 stands off node 0 by 35% of the vector from node 2 to node 0; e.g. node 0
            // at (100, 40) and node 2 at (0, 0) give (35, 14).
            startPoint = (this.routeGraph.node(0).position()).sub(this.routeGraph.node(2).position()).mul(0.35f)
        }
        // Flag 1 places the actor at once at the node minus the offset; otherwise commands walk it
        // there.
        if (testFlag(1)) {
            val nodePosition = this.routeGraph.node(standingIndex).position()
            val point = nodePosition.sub(startPoint)
            this.actor.setWorldX((point.values()[0]))
            this.actor.setWorldZ((point.values()[1]))
        } else {
            queueCmd(18)
            addCmd(501, 1)
            if (variant == 1) addCmd(14, 9)
            // The offset components are negated and truncated toward zero, e.g. 35.7 becomes -35.
            addCmd(12, -(startPoint.values()[0].toInt()))
            addCmd(13, -(startPoint.values()[1].toInt()))
            addCmd(15, standingIndex)
        }
        super.onEnter()
    }

    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        val u = dt / 1000f
        when(state2) {
            1, 10, 11 -> {
                // While facing direction 2 on a command whose parameter is 9, a Z beyond node 9's
                // Z is eased back: only the gap goes through MathUtil.exp with dt in seconds and
                // factor 0.5, then node 9's Z is added back.
                if (facingDirection == 2 && currentCmd.param() == 9) {
                    val nodePosition = this.routeGraph.node(9).position()
                    if (actor.worldZ > nodePosition.values()[1]) {
                        actor.worldZ = MathUtil.exp(actor.worldZ - nodePosition.values()[1], u, 0.5f) + nodePosition.values()[1]
                    }
                }
            }
            2000 -> {
                scheduleAction(0, u) {
                    // At the monalisa start clip (36), motion is stopped and facingDirection is
                    // converted with DirectionUtil.indexToDirection before the frame is reset.
                    if (stateParam == 36) {
                        val v = velocity
                        v.x = 0f
                        v.y = 0f
                        v.z = 0f
                        this.facingDirection = DirectionUtil.indexToDirection(this.facingDirection.toInt())
                        resetFrame()
                    }
                }
            }
        }
    }

    override fun pickSceneIndex(): Int {
        return 0
    }

    override fun onEvent(e: Any) {
        // Any event that is not an EventMessage throws ClassCastException.
        this.handleInteraction(e as EventMessage)
    }

    fun handleInteraction(e: EventMessage) {
        if (DebugFlags.enabled && isDebug) p("===${actor.name}.onEvent(${e.type()})")
        if (e.type() == "interaction_response") {
            // checkNotNull throws IllegalStateException if the sender is missing or not a
            // WalkingActor; replies from anyone but the world model's partner actor are ignored.
            val p = checkNotNull(e.sender())
            if (p.actor != this.worldModel.partnerActor()) {
                return
            }
            // value must be an Int or the cast throws; 1 links both actors through a
            // GrandmaBenchSync kept in collisionArea until queueActions releases it.
            this.interactionState = e.value()
            if (this.interactionState == 1) {
                this.collisionArea = GrandmaBenchSync(this, p, SpinePairSync.StartMode.NONE)
            }
        }
    }

    /**
     * For "walk" moves, distances under 20 use short clips and longer ones the diagonal clips:
     * forward 25 gives diagonal_walk_from_45, backward 25 gives diagonal_walk_45, backward 10
     * gives walk when facingDirection is 1 and otherwise the variant's walk2.
     */
    override fun getWalkAnimation(dist: Float, backward: Boolean): String {
        if (this.moveType == "walk") {
            if (backward) {
                if (dist < 20) {
                    if (facingDirection == 1) return animations[2]
                    return if (variant == 1) animations[21] else animations[3]
                }
                return animations[4]
            } else {
                return if (dist < 20) animations[2] else animations[5]
            }
        }
        return super.getWalkAnimation(dist, backward)
    }

    override fun getTrackTimeScale(track: Int, animationName: String): Float {
        // Walking clips follow speedMultiplier, matching getMoveSpeed, while every other clip in
        // the table runs at scaleFactor.
        if (animationName in animations.slice(2..5) || animationName == animations[21]) return speedMultiplier
        if (animationName in animations) return scaleFactor
        return super.getTrackTimeScale(track, animationName)
    }

    override fun getHomeInAnimation(trackIndex: Int): Pair<String, String> {
        // Variant 1 enters home with the monalisa clip, all others with the summer_tree one.
        return if (variant == 1) Pair(animations[20], "artist/home_in") else Pair(animations[1], "artist/home_in")
    }

    // ----- the base's members under the names this file uses -----

    private val layerIndex: Int get() = flags.toInt()

    /** HOME_IN as the base runs it (CharacterActor's 500). */
    private fun homeState() = super.setState(500, stateParam)

    /**
     * Second element of a command pair, the parameter tested against 9 in updateFrame.
     */
    private fun Pair<Int, Int>.param(): Int = second

    private fun EventMessage.type(): String = type

    private fun EventMessage.sender(): app.scene.WalkingActor? = sender as? app.scene.WalkingActor

    private fun EventMessage.value(): Int = value as Int

    /** The grandma, who sits for the portrait. */
    private fun app.scene.VillageLifePart.partnerActor(): SpineActor = getBenchNeighbor()
}
