package app.grandpa

import app.actor.SpineActor
import app.core.AppContext
import app.core.DebugFlags
import events.EventBus.EventListener
import events.EventBus.EventMessage
import math.Vector2
import app.mood.MoodIndicator
import kotlin.math.sqrt
import kotlin.random.Random
import rs.core.p
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Grandpa actor variant that chops firewood.
 *
 * Responsibilities:
 *   - Creates a hidden "firewood" spine actor and adds it to the scene root once it has loaded.
 *   - State 2002 (COLLECT): plays the "woodcutter/choop_wood_collect" animation on track 0
 *     and adds the firewood item from the track callback.
 *   - States 2003/2004/2005 (CHOP / FAIL1 / FAIL2): play the chopping animations and a sound
 *     on their "snd" events.
 *   - State 2006 (IDLE): plays the woodcutter idle animation.
 *   - State 2007: plays one of WALK_ANIMS selected by stateParam.
 *
 * Interaction:
 *   - Listens to timeline events (rain) and removes pending chop/idle commands when it rains.
 */
class WoodcutterGrandpa(
    controller: SceneController,
    actor: SpineActor,
    private val mood: MoodIndicator,
    startPause: Int = 0
) : GrandpaHomeActor(PERSON_NAME, controller, actor, startPause), EventListener {

    companion object {
        const val PERSON_NAME = "grandpa_woodcutter"

        private const val WOOD_ITEM_NAME = "firewood"

        /* ===== State commands (custom extensions to superclass states) ===== */
        private const val CMD_COLLECT   = 2002   // Pick up / collect wood action
        private const val CMD_CHOP      = 2003   // Primary chop animation
        private const val CMD_FAIL1     = 2004   // Failed chop variant #1
        private const val CMD_FAIL2     = 2005   // Failed chop variant #2
        private const val CMD_IDLE      = 2006   // Idle between actions
        private const val CMD_PEREGON   = 2007   // Play WALK_ANIMS[stateParam]
    }

    // Animations played by CMD_PEREGON, indexed by stateParam.
    private val WALK_ANIMS = arrayOf(
        "woodcutter/choop_wood_start",
        "woodcutter/choop_wood_finish",
        "woodcutter/choop_sweat"
    )

    // Time scale for the chop animations: the inverse of the playback speed.
    private val animTimeScale = 1.0f / playbackSpeed

    /* ===== Helper methods (private) ===== */

    /**
     * Adds the "firewood" item. Called from the track callback while the COLLECT animation is playing.
     */
    private fun spawnFirewood() {
        // The item is attached on track 0 at slot 2, with the firewood offset of (-10, -91) from
        // the hand.
        addItem(0, 2, WOOD_ITEM_NAME, null, 0.0f, 1.0f, Vector2(0.0f), Vector2(-10.0f, -91.0f), 0.5f)
    }

    /**
     * Attach the loaded SpineActor to the world model's root if the model is not disposed.
     */
    private fun addItemToScene(item: SpineActor) {
        val model = worldModel
        // A model disposed while the firewood skeleton was still loading gets no child, so the
        // item is silently dropped.
        if (!model.isDisposed) model.root.addChild(item)
    }

    /**
     * Predicate used in removeCmdIf - returns true for chop/idle related commands
     * that should be cancelled when it rains.
     */
    private fun shouldCancelOnRain(cmd: Pair<Int, Int>) =
        cmd.first in listOf(CMD_FAIL1, CMD_FAIL2, CMD_CHOP, CMD_IDLE)

    /**
     * Listener of the CHOP animation: plays "chop.ogg" when called with code 5 and event "snd".
     */
    private fun playChopSound(state: SpineAnimationState, index: Int, entry: SpineTrackEntry, event: String) {
        // Only callbacks with index 5 and the "snd" event produce sound; other callback codes from
        // the same track are ignored.
        if (index != 5) return
        if (event != "snd") return
        addSound(playSound("chop.ogg"))
    }

    /** Listener of the FAIL1 animation: plays "chop_fail.ogg". */
    private fun playChopFailSound(state: SpineAnimationState, index: Int, entry: SpineTrackEntry, event: String) {
        if (index != 5) return
        if (event != "snd") return
        addSound(playSound("chop_fail.ogg"))
    }

    /** Listener of the FAIL2 animation: plays "chop_fail.ogg". */
    private fun playChopFailSecondSound(state: SpineAnimationState, index: Int, entry: SpineTrackEntry, event: String) {
        if (index != 5) return
        if (event != "snd") return
        addSound(playSound("chop_fail.ogg"))
    }

    /* ===== Event handlers ===== */

    /**
     * Called when the timeline layer emits a "rain" message. The actor reacts by removing
     * all pending chop/idle commands.
     */
    override fun onEvent(value: Any) {
        val message = value as EventMessage
        if (message.name != "rain") return
        // Only queued FAIL1, FAIL2, CHOP and IDLE commands are dropped; COLLECT, the walk-back
        // route and the final commands stay queued so the actor still returns home.
        removeCmdIf(::shouldCancelOnRain)
    }

    /**
     * Central command dispatcher. For CMD values < 2000 the superclass behavior is used.
     * For higher ids we set internal state and play the matching animation.
     */
    override fun setState(state: Int, param: Int) {
        if (DebugFlags.enabled) {
            if (isDebug) p("===${actor.name}.setState(${getCmdName(state)}, $param)")
        }

        // For standard GrandpaHomeActor commands delegate to superclass.
        if (state < 2000) {
            // Ids below 2000 belong to the base actor; this class never touches currentState for
            // them.
            super.setState(state, param)
            return
        }

        // currentState must be set before returning so updateFrame advances track 0 for the custom
        // states.
        currentState = state
        stateParam = param

        when (state) {
            CMD_COLLECT -> {
                playAnimation(0, "woodcutter/choop_wood_collect", false)
            }

            CMD_CHOP -> {
                playAnimation(0, "woodcutter/choop_wood", false)?.setListener(::playChopSound)
            }

            // FAIL1 and FAIL2 share listener registration logic and only differ in the chosen animation
            CMD_FAIL1, CMD_FAIL2 -> {
                val failAnim = if (state == CMD_FAIL1) "woodcutter/choop_wood_fail" else "woodcutter/choop_wood_fail_2"
                // A null entry means no animation started, so no sound listener is attached.
                val entry = playAnimation(0, failAnim, false)

                if (entry != null) {
                    val listener = if (state == CMD_FAIL1) ::playChopFailSound else ::playChopFailSecondSound
                    entry.setListener(listener)
                }
            }

            CMD_IDLE -> {
                playAnimation(0, "woodcutter/choop_wood_idle", false)
            }

            CMD_PEREGON -> {
                // stateParam must be 0, 1 or 2; any other value throws an index error.
                playAnimation(0, WALK_ANIMS[stateParam], false)
            }
        }
    }

    /**
     * The "finish" and "collect" animations use the neutral rotation key "rotation/0".
     */
    override fun getRotationAnimation(animName: String, worldRotation: Boolean): String? {
        if (animName == "woodcutter/choop_wood_finish" || animName == "woodcutter/choop_wood_collect") {
            return "rotation/0"
        }

        return super.getRotationAnimation(animName, worldRotation)
    }

    /**
     * Called when no commands are pending - nothing to do.
     */
    override fun onCommandsEmpty() {}

    /**
     * Unsubscribe from timeline events and detach the firewood item.
     */
    override fun initialize() {
        super.initialize()
        // Unsubscribing here keeps a reset actor from reacting to rain from a previous run.
        timelineLayer.unsubscribe(this)
        detachItem(WOOD_ITEM_NAME)
    }

    /**
     * Provide human-readable names for our custom command codes for debugging and logging.
     */
    override fun getCmdName(cmd: Int): String {
        when (cmd) {
            CMD_COLLECT -> return "COLLECT"
            CMD_CHOP -> return "CHOP"
            CMD_FAIL1 -> return "FAIL1"
            CMD_FAIL2 -> return "FAIL2"
            CMD_IDLE -> return "IDLE"
        }

        // CMD_PEREGON has no name here and falls through to the base naming.
        return super.getCmdName(cmd)
    }

    /**
     * Sets up the actor position, enqueues the initial commands
     * (route -> random chop/fail/idle/walk animations -> collect -> route back),
     * and subscribes to timeline events so we can handle interruptions like rain.
     */
    override fun onStart() {
        // Start hidden at route node 2.
        val startPos = routeGraph.node(2).position()

        // Component 1 of the node position is used as the world Z coordinate.
        actor.worldX = startPos.toArray()[0]
        actor.worldZ = startPos.toArray()[1] + 2.0f
        actor.visible = false

        addCmd(1001, 0)
        addCmd(1002, 0)

        // In debug mode 1 the actor is placed directly at node 35 and skips the walk from node 2.
        if (debug(1)) {
            val endPos = routeGraph.node(35).position()
            actor.worldX = endPos.toArray()[0]
            actor.worldZ = endPos.toArray()[1]
        } else {
            addCmd(18)
            addCmd(501)

            // stretch only if nothing is held in hand
            if (mood.tryStretchGrandpa() && !hasHandItem())
                // Both conditions are checked in order, so tryStretchGrandpa is called even when a
                // hand item prevents the stretch.
                addCmd(1009, 0)

            addRouteNodes(2, 35)
        }
        addCmd(CMD_PEREGON, 0)

        // A fixed seed makes the chop sequence repeat for the same AppContext.randomSeed.
        val rand = Random(AppContext.randomSeed)

        // The cycle count is capped at 8; for example moodCurve 0.3 gives 5 cycles and 0.5 gives
        // 9, capped to 8.
        val numCycles = (mood.moodCurve * 18f).toInt().coerceAtMost(8)
        for (i in 0 until numCycles) {
            // Values 0 and 1 pick a failed chop (2 in 5); values 2 to 4 pick a real chop (3 in 5).
            when(rand.nextInt(0, 5)) {
                0 -> addCmd(CMD_FAIL1, 0)
                1 -> addCmd(CMD_FAIL2, 0)
                else -> {
                    addCmd(CMD_CHOP, 0)
                    if (mood.moodLevel == 1 || (mood.moodLevel == 2 && rand.nextFloat() < 0.33f)) {
                        addCmd(CMD_IDLE, 0)
                    }
                }
            }

            // Lower moodCurve makes wiping sweat more likely; for example moodCurve 0.36 gives
            // sqrt(0.64)*0.5 = 0.4.
            val goodMoodFactor = sqrt(1.0f - mood.moodCurve) * 0.5f
            if (rand.nextFloat() < goodMoodFactor) {
                addCmd(CMD_PEREGON, 2)
            }
        }

        // The finish animation always precedes COLLECT, which spawns the firewood before the walk
        // back.
        addCmd(CMD_PEREGON, 1)
        addCmd(CMD_COLLECT, 0)
        addCmd(502, 1)
        addRouteNodes(35, 2)
        addCmd(1, 2)
        addCmd(18)

        addCmd(500, 0)
        addCmd(5, 0)

        // Commands are queued before super.onLoad so the base class sees a full queue.
        super.onStart()

        // Start receiving global events so we can react (e.g., cancel chopping when it rains).
        timelineLayer.subscribe("rain", this)
    }

    /**
     * Creates the hidden "firewood" spine actor and adds it to the scene once it has loaded.
     */
    override fun onActorStart() {
        super.onActorStart()

        val item = SpineActor(landscape)
        item.visible = false
        item.name = WOOD_ITEM_NAME
        item.setSkeletonDir("grandpa")
        item.setAtlasDir("grandpa")
        item.setSkeletonFiles(arrayOf("firewood.skel"))
        item.setAtlasName("animation")
        item.setScale(1.0f)
        // The item joins the scene only after its skeleton loads, so addItemToScene may run much
        // later than this call.
        item.runWhenLoaded { _ -> addItemToScene(item) }
    }

    /**
     * Advance the current spine track for the custom states.
     */
    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)

        // For example a 16 ms frame advances the track by 0.016 s.
        val d = dt * 0.001f   // Convert ms delta into seconds for animation clock.

        when (currentState) {
            // While collecting, the track callback spawns the firewood item.
            CMD_COLLECT -> {
                advanceTrack(0, d) { spawnFirewood() }
            }

            CMD_CHOP, CMD_FAIL1, CMD_FAIL2, CMD_IDLE, CMD_PEREGON -> advanceTrack(0, d)
        }
    }

    /**
     * Time scale for the chop, chop-fail and collect animations.
     */
    override fun getTrackTimeScale(i: Int, name: String): Float {
        // Only these three animations use the adjusted scale; choop_wood_fail_2 and idle keep the
        // base scale.
        return when (name) {
            "woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_collect" -> animTimeScale
            else -> super.getTrackTimeScale(i, name)
        }
    }
}
