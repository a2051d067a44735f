/*
 * Runs a scripted digging routine for a Spine-animated grandpa by queueing numbered commands and
 * reacting when each one becomes the current state. onStart picks a hole node and queues the
 * approach. onCommandsEmpty queues the next batch: repeated digging runs, moving along a line, a
 * deep dig with one of four endings, or wrapping up after rain or a long session. setState starts
 * the animation for codes 2000 and up and passes lower codes to the base class. updateFrame then
 * advances whichever digging state is running. Prop flags gate attach/detach calls, and initialize
 * resets them.
 */
package app.grandpa

import app.actor.SpineActor
import events.EventBus.EventListener
import events.EventBus.EventMessage
import math.Vector2
import app.mood.MoodIndicator
import app.core.DebugFlags
import util.DirectionUtil
import rs.core.p
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Registered with timelineLayer for "rain" in onStart and removed again in initialize.
 */
class GrandpaDigging(controller: SceneController, actor: SpineActor, private val mood: MoodIndicator, scenario: Int = 0) : GrandpaHomeActor("grandpa_digging", controller, actor, scenario), EventListener {
    companion object;

    /**
     * Set only by a rain event and cleared only in initialize. While true, both onCommandsEmpty
     * and the 2000 frame update steer toward finishing.
     */
    private var raining = false
    /**
     * Once set, updateFrame lowers the companion spine's alpha by seconds/9 every frame, so a fade
     * from 1 lasts about nine seconds.
     */
    private var fadingOut = false
    /**
     * Route-graph node index picked in onStart, either 36 or 20. It is reused as the parameter of
     * command 1 in every wrap-up sequence.
     */
    private var holeDepth = 0
    private var extraActor: SpineActor? = null
    private var shovelShown = false
    private var shovelAltShown = false
    private var chestShown = false
    /**
     * Order matters because commands index this array directly. 2000 uses cmd-2000 (index 0,
     * "diging/dig"). 2004 uses its parameter, so addCmd(2004, 3) plays "diging/dig_finish2" and
     * addCmd(2004, 16) plays "mini_scene/forgot_something".
     */
    private val diggingAnims: Array<String> = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    /**
     * Animations on the companion "diging_add" spine; index 2 is also its starting animation in
     * onActorStart.
     */
    private val extraAnimNames: Array<String> = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Fixed at construction. getTrackTimeScale reads playbackSpeed afresh only for indices 6 and
     * 7.
     */
    private val invScale: Float = 1.0f / playbackSpeed
    /**
     * Picked once per instance. 0 digs along the ground and may relocate; 1 makes one short run
     * and then goes straight to DIG_DEEP.
     */
    private val variant: Int = randomSource().nextInt(2)
    /**
     * Its x is the reference for the distance check in the 2000 frame update.
     */
    private var digTarget: Vector2 = Vector2(0f, 0f)
    /**
     * Recorded at BEGIN_LINE; onCommandsEmpty measures the actor's x shift from it.
     */
    private var beginPoint: Vector2 = Vector2(0f, 0f)

    /**
     * Null until onActorStart creates the companion actor, so every use is null-safe.
     */
    private val extraSpine: SpineObject?
        get() = extraActor?.spineObject

    init {
        setDirectionLocked(true)
    }

    /**
     * Queues an approach detour that plays "forgot_something" through 2004 with 16. onStart
     * prepends it about one run in five. It uses 3 or 34 as the 14 parameter, depending on whether
     * depth is 20.
     */
    private fun queueDigStart(depth: Int) {
        addCmd(501)
        // Because && short-circuits, tryStretchGrandpa is called every time, while hasHandItem is
        // checked only when it returns true.
        if (mood.tryStretchGrandpa() && !hasHandItem()) {
            addCmd(1009)
        }
        if (depth == 20) {
            addCmd(14, 3)
        } else {
            addCmd(14, 34)
        }
        addCmd(7)
        addCmd(2004, 16)
        addCmd(14, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(4, 1000)
    }

    private fun revealChest() {
        setChestVisible(true)
    }

    /**
     * stateParam is still the DIG_DEEP outcome here: 2 shows the chest, 3 shows both shovels, and
     * 0 and 1 add nothing.
     */
    private fun beginFadeOut() {
        fadingOut = true
        when (stateParam) {
            2 -> setChestVisible(true)
            3 -> {
                setShovelVisible(true)
                setShovelAltVisible(true)
            }
        }
    }

    private fun attachEventListener(entry: SpineTrackEntry?) {
        entry?.setListener { state: SpineAnimationState, type: Int, track: SpineTrackEntry, eventKind: String ->
            handleSpineEvent(state, type, track, eventKind)
        }
    }

    /**
     * The track argument receives the listener's second value (type) from attachEventListener.
     * Only value 5 with a "snd_" prefix plays a sound, e.g. "snd_dig" plays "dig.ogg".
     */
    private fun handleSpineEvent(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
        if (track == 5 && eventName.startsWith("snd_")) {
            val name = eventName.substring(4)
            playSound("$name.ogg")
        }
    }

    private fun setShovelAltVisible(visible: Boolean) {
        // The guard makes repeated calls no-ops, so the flag must match what is attached;
        // initialize resets it after detaching.
        if (visible == shovelAltShown) return
        shovelAltShown = visible
        if (visible) {
            attachItem(
                hand = 1, zIndex = 0,
                item = "shovel", texture = null,
                alpha = 0f, scale = 1f,
                position = Vector2(-65f, 55f).scaled(-130f), parentPosition = Vector2(0f),
                parentRotation = 0f, parentScale = 130f
            )
        } else {
            detachItem("shovel")
        }
    }

    private fun setShovelVisible(visible: Boolean) {
        // Same guard as the alternate shovel, but this one attaches to hand 0.
        if (visible == shovelShown) return
        shovelShown = visible
        if (visible) {
            attachItem(
                hand = 0, zIndex = 0,
                item = "shovel", texture = null,
                alpha = 0f, scale = 1f,
                position = Vector2(-65f, 55f).scaled(-130f), parentPosition = Vector2(0f),
                parentRotation = 0f, parentScale = 130f
            )
        } else {
            detachItem("shovel")
        }
    }

    /**
     * Each finisher is run by DIG_DEEP when the hole animation completes. It plays its first
     * animation on track 0, then any further ones passed true as the fourth argument.
     */
    private fun finishClimbOut() {
        playAnimation(0, diggingAnims[10], false)
        setShovelVisible(false)
    }

    /**
     * The oil ending also switches the companion spine to "oil_jet" and follows with
     * "scratch_head".
     */
    private fun finishClimbOutWithOil() {
        playAnimation(0, diggingAnims[7], false)
        playAnimation(0, diggingAnims[15], false, true)
        extraSpine?.setAnimation(0, extraAnimNames[2], false)
        setShovelVisible(false)
    }

    private fun finishClimbOutTreasure() {
        // A listener is attached so sound events in "throw_out_treasure" are played.
        attachEventListener(playAnimation(0, diggingAnims[9], false))
        playAnimation(0, diggingAnims[12], false, true)
        playAnimation(0, diggingAnims[14], false, true)
        setShovelVisible(false)
    }

    /**
     * Unlike the other endings, this one keeps the main shovel; beginFadeOut with stateParam 3
     * shows both shovels.
     */
    private fun finishTreasureHole() {
        attachEventListener(playAnimation(0, diggingAnims[8], false))
        playAnimation(0, diggingAnims[11], false, true)
        attachEventListener(playAnimation(0, diggingAnims[13], false, true))
    }

    /**
     * The chest goes on hand 0 at z-index 2, offset (0, 10).
     */
    private fun setChestVisible(visible: Boolean) {
        if (visible == chestShown) return
        chestShown = visible
        if (visible) {
            attachItem(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        } else {
            detachItem("chest")
        }
    }

    override fun setState(cmd: Int, param: Int) {
        if (DebugFlags.enabled && isDebug) {
            p("===${worldActor.name}.setState(${getCmdName(cmd)}, $param)")
        }
        // currentState and stateParam are stored before branching, so updateFrame, beginFadeOut
        // and the 2004 branch read this command's parameter.
        if (cmd >= 2000) {
            currentState = cmd
            stateParam = param
            when (cmd) {
                2000 -> {
                    // Resetting digTarget to the current position makes the parameter a distance
                    // from here: addCmd(2000, 140) digs until the actor is 140 units away in x.
                    digTarget = worldPos
                    val idx = cmd - 2000
                    val entry = playAnimation(0, diggingAnims[idx], true)
                    if (idx == 0) {
                        attachEventListener(entry)
                    }
                }
                2002 -> playAnimation(0, diggingAnims[cmd - 2000], false)
                2004 -> playAnimation(0, diggingAnims[stateParam], false)
                2005 -> {
                    beginPoint = worldPos
                    queueStep(3)
                }
                2006 -> {
                    // The companion actor copies the grandpa's facing and starts its own
                    // "dig_hole" with zero mix. A parameter from 0 to 3 picks which finisher runs
                    // on completion; any other value picks none.
                    val entry = playAnimation(0, diggingAnims[6], false)
                    attachEventListener(entry)
                    extraActor?.direction = worldActor.direction
                    extraSpine?.defaultMix = 0f
                    extraSpine?.setAnimation(0, extraAnimNames[0], false)
                    when (stateParam) {
                        0 -> entry?.runOnComplete {
                            finishClimbOut()
                        }
                        1 -> entry?.runOnComplete {
                            finishClimbOutWithOil()
                        }
                        2 -> entry?.runOnComplete {
                            finishClimbOutTreasure()
                        }
                        3 -> entry?.runOnComplete {
                            finishTreasureHole()
                        }
                    }
                }
                2007 -> {
                    // A parameter of 1 shows the main shovel; any other value hides it.
                    setShovelVisible(stateParam == 1)
                    queueStep(3)
                }
            }
        } else {
            super.setState(cmd, param)
        }
    }

    /**
     * "dig" and "dig_sweat" turn with "diging/rotation", other digging animations with
     * "rotation/0". Returns null when walk is false.
     */
    override fun getRotationAnimation(walkAnim: String, walk: Boolean): String? {
        return when {
            walkAnim == diggingAnims[0] || walkAnim == diggingAnims[5] -> {
                if (walk) diggingAnims[4] else null
            }
            diggingAnims.contains(walkAnim) -> {
                if (walk) "rotation/0" else null
            }
            else -> super.getRotationAnimation(walkAnim, walk)
        }
    }

    override fun getTrackSpeed(): Float
        {
            val state = spine.state
            val entry = state.getCurrent(0)
            if (entry != null) {
                val animName = entry.animationName
                if (animName != null) {
                    // Fraction through the current loop, e.g. trackTime 3.5 over duration 2 gives
                    // 1.75 % 1 = 0.75. That falls inside the window, so speed is 0.5 * walkSpeed.
                    val progress = (entry.trackTime / entry.trackDuration) % 1f
                    return when (animName) {
                        // Moves only during this part of the dig cycle
                        diggingAnims[0] -> if (progress in 0.67391306f..0.8152174f) 0.5f * walkSpeed else 0f
                        else -> super.getTrackSpeed()
                    }
                }
            }
            // With no animation or name on track 0, the actor does not move.
            return 0f
        }

    /**
     * Events of any other type are ignored.
     */
    fun onRainEvent(event: EventMessage) {
        if (event.type == "rain") {
            raining = true
            addCmd(9, 0)
        }
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // Leaving "hole_shovel" and entering the four listed animations both cut instantly with no
        // blend.
        if (cur == diggingAnims[13]) return 0f
        val zero = listOf(diggingAnims[1], diggingAnims[3], diggingAnims[8], diggingAnims[9])
        if (zero.contains(next)) return 0f
        return super.getTransitionMix(cur, next)
    }

    override fun onCommandsEmpty() {
        // True only while track 0 is playing "diging/dig".
        val onDig = listOf(diggingAnims[0]).contains(animationNames[0])
        // Rain or elapsed above 180 ends the session. The sequence plays "dig_finish2", shows the
        // shovel, then queues the common wrap-up commands.
        if (raining || elapsed > 180f) {
            addCmd(2004, 3)
            addCmd(2007, 1)
            addCmd(1, holeDepth)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
            return
        }
        when (variant) {
            0 -> {
                if (onDig) {
                    // Roughly one chance in five to play the treasure animation and wrap up.
                    if (randomSource().nextInt(5) == 0) {
                        addCmd(2002, 0)
                        addCmd(1, holeDepth)
                        addCmd(14, 2)
                        addCmd(18)
                        addCmd(500, 0)
                        addCmd(5, 0)
                    } else {
                        // Sweat chance falls as moodCurve rises: 0.75 gives sqrt(0.25) = 0.5, and
                        // 1 gives 0.
                        val chance = sqrt(1.0f - mood.moodCurve)
                        val stop = randomSource().nextFloat() < chance
                        var shift = worldActor.worldX - beginPoint.toArray()[0]
                        // After moving more than 125 units, the routine restarts the line.
                        // Positive shift passes 0 to 502 and negative passes 1. BEGIN_LINE then
                        // records the new start, and a 10-unit dig follows.
                        if (shift > 0f && abs(shift) > 125f) {
                            if (stop) addCmd(2004, 5)
                            addCmd(502, 0)
                            addCmd(2005)
                            addCmd(2000, 10)
                        } else if (shift < 0f && abs(shift) > 125f) {
                            if (stop) addCmd(2004, 5)
                            addCmd(502, 1)
                            addCmd(2005)
                            addCmd(2000, 10)
                        } else if (stop) {
                            // With a sweat break, 75 + 65 covers the same 140 units as an
                            // uninterrupted run.
                            addCmd(2000, 75)
                            addCmd(2004, 5)
                            addCmd(2000, 65)
                        } else {
                            addCmd(2000, 140)
                        }
                    }
                } else {
                    // Not yet digging: hide the shovel, play "dig_start2", begin a line, then dig
                    // a short way.
                    addCmd(2007, 0)
                    addCmd(2004, 1)
                    addCmd(2005)
                    addCmd(2000, 10)
                }
            }
            1 -> {
                addCmd(2007, 0)
                addCmd(2004, 1)
                addCmd(2005)
                addCmd(2000, 10)
                // nextInt(4) yields 0–3, matching the four DIG_DEEP endings.
                addCmd(2006, randomSource().nextInt(4))
                addCmd(1, holeDepth)
                addCmd(14, 2)
                addCmd(18)
                addCmd(500, 0)
                addCmd(5, 0)
            }
        }
    }

    /**
     * Flags are cleared after detaching so the setters' guards do not skip the next attach. The
     * rain listener is removed to pair with onStart.
     */
    override fun initialize() {
        extraActor?.dispose()
        detachItem("chest")
        detachItem("shovel")
        shovelShown = false
        shovelAltShown = false
        chestShown = false
        raining = false
        fadingOut = false
        timelineLayer.removeListener(this)
        super.initialize()
    }

    override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            2000 -> "DIGS"
            2002 -> "TREASURE"
            2004 -> "ACTION"
            2005 -> "BEGIN_LINE"
            2006 -> "DIG_DEEP"
            2007 -> "SHOW_SPADE"
            else -> super.getCmdName(cmd)
        }
    }

    override fun onStart() {
        var sideDig = Vector2(0f)
        // 36 or 20 with equal chance. Only 20 gets an offset side point derived from nodes 20 and
        // 3.
        holeDepth = listOf(36, 20).random()
        if (holeDepth == 20) {
            sideDig = routeGraph.node(holeDepth).point().lerp(routeGraph.node(3).point()).scale(0.99f)
            digTarget = routeGraph.node(holeDepth).point().project(sideDig)
        } else {
            digTarget = routeGraph.node(holeDepth).point()
        }
        addCmd(1001, 0)
        addCmd(1002, 0)
        // With test flag 1, the actor is placed directly on the target, and the queued approach
        // commands are skipped.
        if (testFlag(1)) {
            worldActor.worldX = digTarget.toArray()[0]
            worldActor.worldZ = digTarget.toArray()[1]
            if (holeDepth == 20) {
                setFacingDirection(2)
            }
        } else {
            if (randomSource().nextInt(5) == 0) {
                queueDigStart(holeDepth)
            }
            addCmd(2007, 1)
            addCmd(18)
            addCmd(501)
            if (mood.tryStretchGrandpa() && !hasHandItem()) {
                addCmd(1009)
            }
            if (holeDepth == 20) {
                addCmd(14, 3)
                // Side-point coordinates are truncated to Int to fit command parameters.
                addCmd(12, sideDig.toArray()[0].toInt())
                addCmd(13, sideDig.toArray()[1].toInt())
                addCmd(11, holeDepth)
            } else {
                addCmd(14, holeDepth)
            }
            addCmd(7)
        }
        super.onStart()
        // Registered after super.onStart, so rain can only arrive once the routine has started.
        timelineLayer.addListener("rain", this)
    }

    /**
     * dt is in milliseconds and is converted to seconds for the force, timers and fade.
     */
    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        val seconds = dt / 1000f
        when (state2) {
            2000 -> {
                val sx = DirectionUtil.sign(facingDirection)
                val speed = trackSpeed
                // When the track speed is zero, for example outside the dig-cycle window, 6 is
                // used instead of transitionTime.
                var duration = if (speed > 0f) transitionTime else 6f
                applyForce(Vector2(sx * speed, 0f), duration, seconds)
                val dist = abs(worldActor.worldX - digTarget.toArray()[0])
                // A step ends on rain, on elapsed above 180, or once the x distance reaches the
                // command parameter.
                if (raining || elapsed > 180f || dist >= stateParam) {
                    queueStep(3)
                }
            }
            // The chest is revealed through timer 0, which gives the treasure animation time
            // before the prop appears.
            2002 -> scheduleAfter(0, seconds) {
                revealChest()
            }
            2004 -> advanceTimer(0, seconds)
            2006 -> {
                // The companion actor follows the grandpa each frame, drawn 4 units higher in y,
                // until timer 0 starts the fade.
                extraActor?.visible = true
                extraActor?.worldX = worldActor.worldX
                extraActor?.worldY = worldActor.worldY + 4f
                extraActor?.worldZ = worldActor.worldZ
                scheduleAfter(0, seconds) {
                    beginFadeOut()
                }
            }
        }
        val obj = extraSpine
        if (fadingOut && obj != null) {
            obj.alpha -= seconds / 9f
        }
    }

    /**
     * Assumes every delivered event is an EventMessage; only the "rain" registration from onStart
     * feeds it.
     */
    override fun onEvent(e: Any) {
        onRainEvent(e as EventMessage)
    }

    override fun getTrackTimeScale(track: Int, name: String): Float {
        return when (name) {
            // Both branches give 1/playbackSpeed, but these two read the current value while the
            // rest use invScale.
            diggingAnims[6], diggingAnims[7] -> 1 / playbackSpeed
            else -> {
                if (diggingAnims.contains(name)) invScale
                else super.getTrackTimeScale(track, name)
            }
        }
    }

    override fun onActorStart() {
        super.onActorStart()
        attachSpine("chest", "animation", 1f)
        attachSpine("shovel", "animation", 1f)
        // The companion spine is created at the grandpa's scale and starts on "oil_jet".
        extraActor = attachSpine("diging_add", extraAnimNames[2], worldActor.scale)
    }
}
