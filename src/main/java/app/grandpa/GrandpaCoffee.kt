/*
 * Drives a grandpa actor who walks to a bench, sits and drinks coffee, using three states of its
 * own numbered from 2000 and passing lower numbers to the base actor. onEnter queues the walk-in
 * or a direct placement, then sitting and a first coffee animation, and subscribes to rain events.
 * onCommandsEmpty keeps queuing random coffee animations until it rains or elapsed passes 180, and
 * then queues getting up and leaving. setState picks the bench or coffee animation and attaches or
 * detaches the hand cup. updateFrame advances that animation, eases the seat height and fades the
 * cup's walking track with speed, on a separate cup skeleton created in onActorStart and disposed
 * in initialize.
 */
package app.grandpa

import app.actor.SpineActor
import app.mood.MoodIndicator
import app.core.DebugFlags
import rs.core.event.EventListener
import events.EventBus.EventMessage
import kotlin.math.exp
import math.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineObject

class GrandpaCoffee(
        controller: SceneController,
        actor: SpineActor,
        private val mood: MoodIndicator,
        race: Int = 0) : GrandpaHomeActor("grandpa_coffee", controller, actor, race), EventListener<EventMessage> {
    /**
     * Set by the rain event and never cleared here; once true, every empty queue sends the actor
     * away.
     */
    private var isRaining: Boolean = false
    /**
     * Separate skeleton for the cup, created in onActorStart and disposed in initialize.
     */
    private var cupActor: SpineActor? = null
    /**
     * Mirrors whether the cup item is attached to the hand, so setCupVisible can skip repeated
     * calls.
     */
    private var hasCup: Boolean = false
    private val ownTimeScale = 1f / playbackSpeed
    /**
     * Index 0 is the bench animation used by SITTING and GETTING_UP; ACTION plays the index given
     * as its parameter: 1 to 3 from onCommandsEmpty, or 3 from onEnter.
     */
    private val animations = arrayOf<String>("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")
    private val cupSpineObject: SpineObject?
        get() = cupActor?.spineObject

    init {
        isGravityEnabled = false

        setShadowWidth(0.65f)

        // The bench joins the neighbors that separateNeighbors works on in updateFrame.
        neighbors += worldModel.getBenchNeighbor()
    }

    override fun updateFrame(time: Long) {
        super.updateFrame(time)
        val dt = time.toFloat() / 1000
        // The range covers SITTING, GETTING_UP and ACTION, the three local states.
        if (state in SITTING..ACTION) {
            advanceAnimation(0, dt)
            separateNeighbors(dt)
            // Depth follows the closest point on the route graph, one unit beyond it.
            worldActor.worldZ = (getRouteGraph().getClosestPoint(worldPos).getCoords()[1] + 1f)
            // ease the height towards the sitting or standing level
            when (state) {
                SITTING -> {
                    val y = -20f
                    // Each frame keeps exp(-2·dt) of the gap to the target; with dt 0.5 and a
                    // start at 0, the height becomes -20 + 20·0.37 ≈ -12.6.
                    worldActor.worldY = y + (worldActor.worldY - y) * exp(-dt * 2f)
                }

                GETTING_UP -> {
                    val y = 0f
                    worldActor.worldY = y + (worldActor.worldY - y) * exp(-dt * 2f)
                }

                else -> {
                    // During ACTION the height snaps straight to the seated level.
                    worldActor.worldY = -20f
                }
            }
        }

        // Track 1 of the cup plays idle_walk, and its alpha follows speed: 0.75 gives 0.5, and 1.5
        // or more gives 1, so it fades out at rest.
        val current = cupSpineObject?.takeIf { it.isLoaded() }?.state?.getCurrent(1)
        if (current != null) {
            current.alpha = (velocity.length() / 1.5f).coerceIn(0f, 1f)
        }
    }

    override fun onEvent(event: EventMessage) {
        if (event.getType() == "rain") {
            isRaining = true
            // Queued ACTION commands are dropped so that, after command 9, the next empty queue
            // sees isRaining and queues the leaving sequence.
            removeCmdIf { it.first == ACTION }
            addCmd(9)
        }
    }

    private fun setCupVisible(b: Boolean) {
        if (b == hasCup) return
        this.hasCup = b
        if (b) {
            attachItemToHand2(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            detachItem("cup_of_coffee")
        }
    }

    override fun setState(state: Int, stateParam: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===${worldActor.name}.setState(${getCmdName(state)}, $stateParam)")
        // Numbers under 2000 belong to the base actor.
        if (state < 2000) {
            super.setState(state, stateParam)
            return
        }
        this.setCurrentState(state)
        this.stateParam1 = stateParam
        when (state) {
            SITTING -> playAnimation(0, animations[0], false)
            GETTING_UP -> {
                // Getting up reattaches the hand cup and plays the bench animation again, with
                // different flags.
                setCupVisible(true)
                playAnimation(0, animations[0], false, false, true)
            }

            ACTION -> {
                // The hand cup is detached while a coffee animation plays; stateParam1 indexes
                // animations, so it must be 0 to 3.
                setCupVisible(false)
                playAnimation(0, animations[stateParam1], false)
            }

            else -> {}
        }
    }

    override fun getRotationAnimation(walkAnim: String, isBack: Boolean): String? {
        // For the bench animation, only the back view has a rotation; facing front returns null.
        if (walkAnim == animations[0]) return if (isBack) "rotation/0" else null
        return super.getRotationAnimation(walkAnim, isBack)
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // Checked first, so a bench-to-bench mix gets 0.1 rather than the 0 of the next rule.
        if (cur == next && cur == animations[0])
            return 0.1f

        // Switching into the bench or sniff animation cuts without blending.
        if (next in arrayOf<String>(animations[0], animations[3]))
            return 0.0f

        return super.getTransitionMix(cur, next)
    }

    override fun onCommandsEmpty() {
        if (isRaining || (elapsed > 180f)) {
            addCmd(GETTING_UP)
            addCmd(14, 2)

            addCmd(18)
            addCmd(500)
            addCmd(5)
        } else {
            // The upper bound of nextInt is exclusive, so this picks index 1, 2 or 3.
            addCmd(ACTION, randomGenerator.nextInt(1, 4))
        }
    }

    override fun initialize() {
        cupActor?.dispose()
        cupActor = null
        detachItem("cup_of_coffee")
        // Clearing hasCup lets the next setCupVisible(true) attach the cup again; the rain
        // subscription is dropped before the base reset.
        hasCup = false

        timelineLayer.unsubscribe(this)
        super.initialize()
    }

    override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            SITTING -> "SIT"
            GETTING_UP -> "GETUP"
            ACTION -> "ACTION"
            else -> super.getCmdName(cmd)
        }
    }

    override fun onEnter() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        val offsetX = worldModel.getBench().getSeatOffset(worldActor)
        // With flag 1 the actor is placed at node 34, shifted by the seat offset, instead of
        // walking there.
        if (testFlag(1)) {
            val entries = getRouteGraph().getNode(34).getPosition()
            worldActor.worldX = (entries.getCoords()[0] + offsetX)
            worldActor.worldZ = (entries.getCoords()[1])
        } else {
            addCmd(18)
            addCmd(501)
            // The stretch command is queued only when the mood allows it and the hands are empty.
            if (mood.tryStretchGrandpa() && !hasHandItem) {
                addCmd(1009, 0)
            }
            addCmd(12, offsetX)
            addCmd(11, 34)
        }
        // The actor then sits and starts with the sniff animation, index 3.
        addCmd(SITTING, 0)
        addCmd(ACTION, 3)
        setCupVisible(true)

        super.onEnter()

        timelineLayer.subscribe("rain", this)
    }

    // animations of the bench and the coffee play at their own speed, regardless of the playback speed
    override fun getTrackTimeScale(track: Int, animation: String): Float {
        // With playbackSpeed 2 the scale is 0.5, halving the speed of these animations on their
        // tracks.
        return if (animation in animations) ownTimeScale else super.getTrackTimeScale(track, animation)
    }

    override fun onActorStart() {
        super.onActorStart()
        // The callback reaches the cup through cupActor; it loops idle on track 0 and idle_walk on
        // track 1 at alpha 0, which updateFrame raises with speed.
        this.cupActor = createSkeletonActorNamed("cup_of_coffee", "idle", 1f) { actor: SpineActor ->

            cupSpineObject?.setDefaultMix(0.5f)

            cupSpineObject?.setAnimation(0, "idle", true)

            val spineObject3 = cupSpineObject
            if (spineObject3 != null) {
                val track = spineObject3.setAnimation(1, "idle_walk", true)
                if (track != null) {
                    track.alpha = 0f
                }
            }
        }
    }

    companion object {
        private const val SITTING = 2000
        private const val GETTING_UP = 2001
        private const val ACTION = 2002
    }
}
