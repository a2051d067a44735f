/*
 * Drives an animated dog on a walking scene through a fetch game with the grandpa actor: event-bus
 * messages turn into queued commands, each command becomes a state, and each tick advances that
 * state. setState starts the track 0 clip for dog states 1000 and up and sends lower codes to
 * WalkingActor. playAnimation then layers a tail clip on track 1 and a head clip on track 2 to
 * suit the base clip. doTick eases positions, watches clip progress for the stick pickup and drop,
 * and returns to state 3 when a state ends. Fetch state is held in fetching, stickThrown and
 * stickProgress, and each of these is reset by specific events and states.
 */
package app.dog

import app.actor.SpineActor
import app.grandpa.GrandpaActor
import app.grandpa.dogSausageAngle
import app.grandpa.fetchActive
import app.grandpa.sausageObject
import app.grandpa.stickAttachOffset
import app.grandpa.stickDropOffset
import app.grandpa.stickHoldOffset
import app.grandpa.SceneController
import app.scene.WalkingActor
import util.DirectionUtil
import events.EventBus.EventListener
import events.EventBus.EventMessage
import random.Chance
import math.Vector3
import math.MathUtil
import math.Vector2
import rs.core.event.Signal as EventSignal
import rs.lib.mp.spine.SpineTrackEntry
import color.ColorTransformUtil
import events.EventBus
import rs.lib.mp.spine.SpineObject
import kotlin.math.sqrt
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Registers in doStart for the eight dog_fetch_* bus messages. It keeps its own state2 and
 * stateParam for codes 1000 and above, on top of the walking states of the base class.
 */
abstract class DogActor(
    actor: SpineActor,
) : WalkingActor("dog", actor), EventListener {
    companion object

    /** How far short of a route step the dog counts it reached while more moves are queued. */
    private var stepDx = 0f
        set(value) {
            field = value
            // Each assignment also goes to setBrakingDistance, so the 100 written in init reaches
            // the base class as well as this field.
            setBrakingDistance(value)
        }
    /**
     * Delegates to the base speedMultiplier through a property reference, so a write here is a
     * write to speedMultiplier.
     */
    private var speedScale by this::speedMultiplier

    /**
     * True from dog_fetch_start until dog_fetch_finish. It forces happy tail and fetch head clips,
     * and turns on the grandpa-relative depth blend in state 1000.
     */
    private var fetching = false
    /**
     * Set by state 1037. When true, playAnimation drops head clips that cannot finish within the
     * remaining move time.
     */
    private var autoAllowHead = false
    /**
     * Set by states 1007 and 1028 and cleared by every other setState. A catch event is ignored
     * unless it is true, so each throw dispatches events at most once.
     */
    private var stickThrown = false

    protected var landingTimer = 0f
    protected var landingZ = 0f

    private var stickProgress = 0f
        set(value) {
            // Writes stickProgress into the fourth entry of the stick slot's color transform on
            // every assignment, so the stick's look follows pickup progress without a separate
            // update.
            field = value
            val colorTransform = floatArrayOf(1f, 1f, 1f, stickProgress, 0f, 0f, 0f, 0f)
            spine.setSlotColorTransform("Stick-stick", colorTransform)
        }

    /**
     * Dispatched once per successful catch, from handleFetchEvent.
     */
    val events = EventSignal()

    /**
     * Holds the dog's position at the moment a jump (state 1007) starts.
     */
    protected var moveVector = Vector2(0f)

    private val initialRunChance = Chance(1)

    /**
     * Gates the head layer on track 2 for walk, run and stay clips. State 1032 sets it from its
     * parameter, and the auto check in playAnimation can only clear it.
     */
    private var headAllowed = true

    /**
     * Code throughout refers to these by index: 0 and 1 are the jump body and head clips, 3 to 13
     * are one-shot idles, and 14 is eating the sausage.
     */
    private val animationNames = arrayOf(
        "jump/default",
        "jump/default_head_jump",
        "idle/head_stick_up",
        "idle/sniffing",
        "idle/scratching_behind_the_ear",
        "idle/barks",
        "idle/shakes_off",
        "idle/seat_start",
        "idle/lie_down",
        "idle/digs_active",
        "idle/digs",
        "idle/howls",
        "idle/be_friends",
        "idle/getting_up",
        "idle/eat_sausage",
    )

    private var sausageVisible = true
        set(value) {
            field = value
            // Alpha is 1 or 0 only, so the sausage slot is either fully shown or fully hidden.
            val colorTransform = ColorTransformUtil.alphaTransform(if (value) 1f else 0f)
            spine.setSlotColorTransform("Dog_profile-sausage_1", colorTransform)
        }

    init {
        inertia = 1f
        stepDx = 100f
        runSpeed = 220f
        turnStart = 1f
        turnEnd = 1f
        speedScale = 1f
        transitionTime = 2f
    }

    /**
     * Gives the ground speed the current track 0 clip implies, by clip name and progress. Example:
     * 30% through the jump at time scale 1 yields runSpeed 220, and past the 0.36363637 fraction
     * it yields walkSpeed.
     */
    override fun getTrackSpeed(): Float {
        // No current entry, or an entry with no name, means no movement.
        val entry = spine.state.getCurrent(0) ?: return 0f
        val animationName = entry.animationName ?: return 0f
        when (animationName) {
            animationNames[0] -> {
                val trackPos = entry.trackTime / entry.trackDuration
                val timeScale = checkNotNull(trackEntries[0]).timeScale
                val moveSpeed = if (trackPos < 0.36363637f) {
                    runSpeed
                } else {
                    walkSpeed
                }
                return moveSpeed * timeScale
            }
            animationNames[6] -> {
                val trackPos = entry.trackTime / entry.trackDuration
                // Shaking off stays in place for the first 82% of the clip, then moves at walking
                // speed.
                if (trackPos > 0.82f) {
                    return walkSpeed
                }
                return 0f
            }
            "run/end" -> {
                return walkSpeed
            }
            animationNames[3] -> {
                return walkSpeed * 0.8f
            }
            "walk/stay" -> {
                return 0f
            }
            "entrance_script/start_run",
            "entrance_script/run",
            "entrance_script/end_run",
            "entrance_script/walking",
                -> {
                return 40f
            }
            "entrance_script/turn_walking_start" -> {
                val trackPos = entry.trackTime / entry.trackDuration
                // Slows linearly from 40 to 0 over the clip; halfway through it returns 20.
                return 40f * (1f - trackPos)
            }
            else -> return super.getTrackSpeed()
        }
    }

    /**
     * After the base plays the clip, it chooses tail and head overlay clips for tracks 1 and 2
     * whenever the track 0 entry actually changes.
     */
    override fun playAnimation(
        trackIndex: Int,
        animationName: String,
        isDefault: Boolean,
        isOverride: Boolean,
        isHumanized: Boolean,
        minTimeScale: Float
    ): SpineTrackEntry? {
        val prevEntry = trackEntries[0]
        val entry = super.playAnimation(
            trackIndex,
            animationName,
            isDefault,
            isOverride,
            isHumanized,
            minTimeScale
        )
        // The nested playAnimation calls below target tracks 1 and 2, so they return here, which
        // keeps the layering from recursing. Replaying the same track 0 entry also leaves the
        // overlays alone.
        if (trackIndex != 0 || prevEntry == trackEntries[0]) return entry

        // During fetch the tail is always the happy wag at normal speed. Otherwise one of three
        // tail clips is chosen, with the happy one slowed to a random 0.4 to 0.6.
        val idlePairs = if (fetching) {
            Pair("idle/tail_happy", 1f)
        } else {
            val random = Random.Default
            listOf(
                Pair("idle/tail_1", 1f),
                Pair("idle/tail_2", 1f),
                Pair("idle/tail_happy", random.nextFloat() * 0.2f + 0.4f),
            ).random(random)
        }

        // The first matching case wins, so a stick that is more than half picked up always gets
        // the stick-holding head, even while fetching.
        val headIdlePairs = when {
            stickProgress > 0.5f -> {
                Pair("idle/head_stick", true)
            }
            fetching -> {
                listOf(
                    "idle/head_2" to false,
                    "idle/head_barks" to false,
                    "idle/head_breath" to false,
                ).random(Random.Default)
            }
            moveType == "walk" -> {
                listOf(
                    "${moveType}/default_head" to false,
                    "idle/head_1" to false,
                    "idle/head_2" to false,
                    "idle/head_3" to false,
                    "idle/head_4" to false,
                    "idle/head_5" to false,
                    "idle/head_back_7" to false,
                    "idle/head_back_8" to false,
                    "idle/head_barks" to false,
                    "walk/default_sniff_short" to false,
                    "walk/default_sniff_short2" to false,
                ).random(Random.Default)
            }
            else -> {
                listOf(
                    "${moveType}/default_head" to false,
                    "idle/head_barks" to false,
                ).random(Random.Default)
            }
        }
        if (trackAnimationNames[0] in setOf("walk/default", "run/default", "walk/stay")) {
            playAnimation(1, idlePairs.first, true, false, isHumanized)
            trackEntries[1]?.timeScale = idlePairs.second
            if (autoAllowHead) {
                val actorSpeed = actorSpeed
                // Turns the head clip's length into seconds at the current playback and track
                // scale. Example: a 2 s clip at speed 1 against 1.5 s of remaining move time fails
                // the check.
                val headAnimationSpeed = playbackSpeed * getTrackTimeScale(2, headIdlePairs.first)
                val headAnimationDuration = spine.state.getAnimationDuration(headIdlePairs.first) / headAnimationSpeed
                val headTimeScale = actorSpeed > headAnimationDuration
                // The and with the old value makes a failed check stick until a 1032 command sets
                // headAllowed again.
                headAllowed = headAllowed and headTimeScale
            }
            if (headAllowed) {
                playAnimation(
                    2,
                    headIdlePairs.first,
                    headIdlePairs.second,
                    false,
                    false,
                )
            } else {
                stopTrack(2, 0.1f)
            }
        } else if (trackAnimationNames[0] in setOf("run/start", "run/end")) {
            // While running it adds a head clip only to keep the stick in the mouth.
            if (stickProgress > 0.5f) {
                playAnimation(
                    2,
                    headIdlePairs.first,
                    headIdlePairs.second,
                    false,
                    false,
                )
            }
        } else if (trackAnimationNames[0].startsWith("idle/")) {
            playAnimation(1, idlePairs.first, true, false, isHumanized)
            stopTrack(2, 0.3f)
            trackEntries[1]?.timeScale = idlePairs.second
        } else if (trackAnimationNames[0] == animationNames[0]) {
            // The jump swaps the tail for the jumping head clip on track 2.
            stopTrack(1, 0.2f)
            playAnimation(2, animationNames[1], false, false)
        } else if (trackAnimationNames[0].startsWith("walk/turn")) {
            stopTrack(1, 0.35f)
            stopTrack(2)
        } else if (trackAnimationNames[0] == "run/turn") {
            stopTrack(1)
            stopTrack(2)
        } else {
            stopTrack(2)
        }

        return entry
    }

    /**
     * Returns mix seconds for a clip change, and the first matching rule wins. Example: idle/seat
     * to the jump gets 0.5 from its own rule, because the broader idle-to-jump rule (0.3) comes
     * after it.
     */
    override fun getTransitionMix(cur: String, next: String): Float {
        when {
            // Entrance clips, turns and the walk-run-walk turn cut with no blend.
            cur.startsWith("entrance_script/") -> return 0f
            cur.endsWith("/turn") || cur == "walk/turn_walk_run_walk" -> return 0f
            cur == "walk/stay" && next.startsWith("walk/turn") -> return 0.3f
            cur == "walk/default" && next.startsWith("walk/turn") -> return 0.1f
            cur == "run/default" && next == "run/turn" -> return 0.1f
            cur.startsWith("idle/") && next == "walk/turn_walk_run_walk" -> return 0f
            cur == "run/start" && next == "run/default" -> return 0.2f
            cur == "run/default" && next == "run/end" -> return 0.25f
            cur == "run/end" && next == "walk/stay" -> return 0.25f
            cur == "run/default" && next == "walk/default" -> return 0.25f
            cur == "walk/default" && next.startsWith("walk/stay") -> return 0.3f
            cur == "walk/stay" && next.startsWith("walk/default") -> return 0.6f
            cur == animationNames[3] && next == "walk/default" -> return 0.1f
            cur == animationNames[1] && next == "idle/head_stick" -> return 0.2f
            next == animationNames[1] -> return 0.3f
            next == animationNames[14] -> return 0f
            cur == "idle/seat" && next == animationNames[0] -> return 0.5f
            cur.startsWith("idle/") && next == animationNames[0] -> return 0.3f
            cur.startsWith("idle/") && next == "run/start" -> return 0.3f
            cur.startsWith("idle/") && next == "walk/default" -> return 0.7f
            cur == animationNames[0] && next == "run/end" -> return 0.2f
            // Stick head clips cut at once unless the jump head rule above already gave 0.2.
            next.startsWith("idle/head_stick") -> return 0f
            next.startsWith("idle/tail_") -> return 0.5f
            next.startsWith("idle/head_") -> return 0.5f
        }
        return super.getTransitionMix(cur, next)
    }

    /**
     * Fixes walk/default at 0.56 and both jump clips at 1. All other clips use the base scale.
     */
    override fun getTrackTimeScale(track: Int, name: String): Float {
        return if (name == "walk/default") {
            0.56f
        } else if (name != animationNames[0] && name != animationNames[1]) {
            super.getTrackTimeScale(track, name)
        } else {
            1f
        }
    }

    /**
     * Adds the idles at indices 3 to 13. The jump clips, head_stick_up and eat_sausage are not in
     * the set.
     */
    override fun getOneShotAnimations(): Set<String> {
        return super.getOneShotAnimations() + setOf(
            animationNames[3],
            animationNames[4],
            animationNames[5],
            animationNames[6],
            animationNames[7],
            animationNames[8],
            animationNames[9],
            animationNames[10],
            animationNames[11],
            animationNames[12],
            animationNames[13],
        )
    }

    /**
     * Stops listening and detaches the stick. If a fetch is still active, it marks the grandpa's
     * fetch as active again so the game can carry on without this dog.
     */
    override fun doDispose() {
        super.doDispose()
        eventManager.removeListener(this)
        detachActor("stick", "Stick-stick")
        val s = fetchScript
        if (fetching && s != null) {
            s.fetchActive = true
        }
    }

    /**
     * Names the dog's own command codes. Codes not listed here, 1033 among them, get their name
     * from the base.
     */
    override fun getCmdName(index: Int): String {
        when (index) {
            1000 -> return "TURN"
            1005 -> return "STOP_RUN"
            1006 -> return "START_RUN"
            1007 -> return "JUMP"
            1008 -> return "PEEING"
            1009 -> return "SIT"
            1010 -> return "SCRATCHING"
            1011 -> return "GETUP"
            1014 -> return "FRIENDS"
            1015 -> return "DIGS1"
            1016 -> return "DIGS2"
            1017 -> return "HOWLS"
            1018 -> return "LIE_DOWN"
            1019 -> return "WALKING_ON_LEGS"
            1022 -> return "BARKS"
            1023 -> return "SHAKES"
            1024 -> return "SNIFF"
            1027 -> return "PUT_STICK"
            1028 -> return "TAKE_STICK"
            1029 -> return "TURN_WALK2RUN"
            1030 -> return "WAIT_TAIL"
            1031 -> return "WAIT_HEAD"
            1032 -> return "ALLOW_HEAD"
            1034 -> return "RUN_TO_OFFSCREEN"
            1035 -> return "RUN_FROM_OFFSCREEN"
            1036 -> return "PET"
            1037 -> return "SET_AUTO_ALLOW_HEAD"
            else -> return super.getCmdName(index)
        }
    }

    /**
     * Null unless the grandpa's script is a SceneController whose child script is a GrandpaActor.
     * Every fetch lookup goes through this chain.
     */
    private val fetchScript: GrandpaActor?
        get() {
            val script = worldModel.grandpaActor.script as? SceneController
            val actor = script?.childScript
            return actor as? GrandpaActor
        }

    /**
     * Hides the actor and the sausage slot before the base start runs, then subscribes to every
     * fetch message that handleFetchEvent handles.
     */
    override fun doStart() {
        actor.visible = false
        sausageVisible = false
        super.doStart()
        eventManager.addListener("dog_fetch_start", this)
        eventManager.addListener("dog_fetch_finish", this)
        eventManager.addListener("dog_fetch_sausage", this)
        eventManager.addListener("dog_fetch_jump", this)
        eventManager.addListener("dog_fetch_catch", this)
        eventManager.addListener("dog_fetch_throwover_start", this)
        eventManager.addListener("dog_fetch_go_to_initial", this)
        eventManager.addListener("dog_fetch_pet", this)
        // Throws IllegalStateException if the actor's scale is 1e-6 or more away from the expected
        // constant.
        check(abs(actor.scale - 0.09374999f) < 1e-6f)
    }

    override fun onEvent(event: Any) {
        // Any payload that is not an EventMessage throws ClassCastException here.
        handleFetchEvent(event as EventMessage)
    }

    /**
     * Advances the active dog state, then eases the depth after a landing. Some states leave
     * through setState(3) or return early, which skips the landing easing for that tick.
     */
    override fun doTick(dt: Long) {
        super.doTick(dt)

        // Milliseconds to seconds, capped at 0.1 s. A 250 ms hitch therefore advances like 0.1 s,
        // which keeps the exponential easing from jumping.
        val dtSeconds = min(dt * 0.001f, 0.1f)

        val state2 = state2
        when (state2) {
            3 -> {
                // State 3 is re-asserted through the base every tick, with parameter 0.
                super.setState(3, 0)
            }
            1000, 1029 -> {
                // Only the plain turn, and only during fetch, pulls depth toward the grandpa.
                if (this.state2 == 1000 && fetching) {
                    val fetchScript = fetchScript
                    if (fetchScript != null) {
                        // Blend weight grows with horizontal distance, clamped to 0 to 1. At 50
                        // units away s is 0.5, so the new depth is halfway between the old one and
                        // the target.
                        val s = min(max(abs(actor.worldX - fetchScript.actor.worldX) / 100f, 0f), 1f)
                        // The target depth swings from 3 below to 3 above the grandpa's depth as
                        // the turn plays out.
                        val worldZ = fetchScript.actor.worldZ + (6f * trackProgress + -3f)
                        actor.worldZ = worldZ + (actor.worldZ - worldZ) * s
                    }
                }
                val trackEntry = trackEntries[0]
                // When the turn clip ends or is missing, the dog walks on at a quarter of
                // moveSpeed in its new direction.
                if (trackEntry == null || trackEntry.isComplete) {
                    setFacingDirection(DirectionUtil.toFacing(direction))
                    setMoveVelocity(Vector3(moveSpeed * 0.25f * DirectionUtil.sign(direction), 0f, 0f))
                    updateDirection()
                    setState(3)
                }
            }
            1036 -> {
                // approach the spot beside the grandpa
                val grandpa = requireNotNull(fetchScript)
                val target = grandpa.position
                target.data[0] = target.data[0] + -65f
                target.data[1] = target.data[1] + 1f
                // exp of minus 2 per second makes the approach independent of frame rate. At dt
                // 0.1 the factor is about 0.819, so about 18% of the gap closes that tick.
                val timeFactor = exp(-dtSeconds * 2f)
                actor.worldX = target.data[0] + (actor.worldX - target.data[0]) * timeFactor
                actor.worldZ = target.data[1] + (actor.worldZ - target.data[1]) * timeFactor
                advanceTrack(0, dtSeconds)
            }
            1033 -> {
                advanceTrack(0, dtSeconds) {
                    // Hides the dog's sausage slot again through the completion lambda.
                    sausageVisible = false
                }
            }
            1034 -> {
                // Runs the base route-following state toward the exit node chosen in
                // setState(1034).
                followRoute(1, stateParam, dtSeconds)
                if (isNearTarget(50f)) {
                    setState(3)
                }
            }
            1005, 1006, 1008, 1009, 1010, 1011,
            1014, 1015, 1016, 1017, 1018, 1019,
            1022, 1023, 1024 -> {
                advanceTrack(0, dtSeconds)
            }
            1007 -> {
                advanceTrack(0, dtSeconds) {
                    handleFetchEvent(EventMessage("dog_fetch_catch", this))
                }
            }
            1027 -> {
                val t0 = checkNotNull(trackEntries[2])
                val phase = t0.trackTime / t0.trackDuration
                // Wraps the head clip's progress to one loop and clamps it to 0 to 1.
                val aa = min(max(phase % 1f, 0f), 1f)
                // The edges are passed in the order 0.55 then 0.45.
                stickProgress = MathUtil.linearStep(aa, 0.55f, 0.45f)
                run fetchScript@{
                    val fetchActor = fetchActor
                    // The stick goes back onto the ground beside the dog only after stickProgress
                    // falls below 0.5.
                    if (fetchActor == null || stickProgress >= 0.5f) return@fetchScript
                    fetchActor.worldX = actor.worldX + GrandpaActor.stickDropOffset.data[0]
                    fetchActor.worldY = GrandpaActor.stickDropOffset.data[1]
                    fetchActor.worldZ = actor.worldZ + 1f
                    fetchActor.rotation = 0f
                    fetchActor.visible = true
                }
                advanceTrack(2, dtSeconds) {
                    stickProgress = 0f
                }
            }
            1028 -> {
                val t0 = trackEntries[2]
                val fetchActor = fetchActor
                if (t0 != null && stickThrown && fetchActor != null) {
                    // pull the stick towards the dog's mouth
                    val timeFactor = exp(-dtSeconds * 1f)
                    val targetX = actor.worldX + GrandpaActor.stickHoldOffset.data[0]
                    fetchActor.worldX = targetX + (fetchActor.worldX - targetX) * timeFactor
                    val targetY = actor.worldY + GrandpaActor.stickHoldOffset.data[1]
                    fetchActor.worldY = targetY + (fetchActor.worldY - targetY) * timeFactor
                    fetchActor.worldZ = actor.worldZ

                    val aa = t0.trackTime / t0.trackDuration
                    val t = aa % 1f
                    // Pickup runs from 45% to about 51.7% of the head clip. Once it is past
                    // 0.9999, the catch is reported right away instead of waiting for the clip to
                    // end.
                    stickProgress = MathUtil.linearStep(t, 0.45f, 0.51666665f)
                    if (stickProgress > 0.9999f) {
                        handleFetchEvent(EventMessage("dog_fetch_catch", this))
                    }
                }
                advanceTrack(2, dtSeconds) {
                    handleFetchEvent(EventMessage("dog_fetch_catch", this))
                }
            }
            1030 -> {
                val param = stateParam
                if (param != 0) {
                    moveUntil(dtSeconds) {
                        // Counts the 300 ms set in setState down by at most 50 ms per tick, so the
                        // wait lasts at least six ticks.
                        timer -= min(50L, dt)
                        timer <= 0L
                    }
                    return
                }
                setState(3)
            }
            1031 -> {
                val param = stateParam
                if (param != 0) {
                    // Waits out the sped-up head clip, then clears track 2.
                    advanceTrack(2, dtSeconds) {
                        stopTrack(2, 0f)
                    }
                    return
                }
                setState(3)
            }
            else -> {}
        }

        val landingTimer = landingTimer
        // Eases depth toward landingZ while landingTimer is positive. At dt 0.1 the factor is
        // about 0.741, so about 26% of the gap closes per tick.
        if (landingTimer > 0f) {
            this.landingTimer = landingTimer - dtSeconds
            val timeFactor = exp(-dtSeconds * 3f)
            actor.worldZ = landingZ + (actor.worldZ - landingZ) * timeFactor
        }
    }

    /**
     * Turns fetch messages into command sequences through addCmd. Codes below 1000 run in
     * WalkingActor, and the dog's own codes run in setState and doTick here. Some messages instead
     * change state directly.
     */
    fun handleFetchEvent(event: EventMessage) {
        val eventName = event.name
        // A value that is missing or not an Int counts as 0.
        val eventValue = event.value as? Int ?: 0
        when (eventName) {
            "dog_fetch_sausage" -> {
                addCmd(4, 1000)
                addCmd(12, GrandpaActor.dogSausageAngle)
                addCmd(13, 27)
                addCmd(17, 1)
                addCmd(8)
                addCmd(11, 1)
                // The sequence ends by eating the sausage (1033), which swaps the grandpa's
                // sausage object for the dog's slot.
                addCmd(1033)
            }
            "dog_fetch_pet" -> {
                // Head clips are switched off while the pet (1036) plays, then switched back on.
                addCmd(1032, 0)
                addCmd(1036)
                addCmd(1032, 1)
            }
            "dog_fetch_finish" -> {
                // The stick is detached even when no fetch is active. The other resets need an
                // active fetch.
                detachActor("stick", "Stick-stick")
                if (!fetching) return
                fetching = false
                stickProgress = 0f
                clearCommands()
            }
            "dog_fetch_catch" -> {
                if (!stickThrown) return
                // Listeners are told first, then the throw is consumed, so later catch events
                // return early.
                events.dispatch()
                stickThrown = false
                stickProgress = 1f
            }
            "dog_fetch_start" -> {
                attachActor(
                    "Stick-stick",
                    "Stick/stick",
                    0f,
                    GrandpaActor.stickAttachOffset.data[1] / actor.scale,
                    -20f,
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    true,
                    "stick"
                )
                stickProgress = 0f
                sausageVisible = false
                // Read as unsigned bits. Example: a value of 3 has bit 0 set, so the dog is placed
                // directly. A value of 0 queues the run in.
                val thrown = eventValue.toUInt()
                fetching = true
                clearCommands()
                // bit 0: place the dog at the first route point right away
                if ((thrown and 1u) != 0u) {
                    val position = routeGraph.getPoint(0).position
                    actor.worldX = position.data[0]
                    actor.worldZ = position.data[1] + 30f
                    velocity.data[0] = 0f
                    velocity.data[1] = 0f
                    velocity.data[2] = 0f
                    // Velocity and tracks are cleared so no movement or clip from before the jump
                    // to the first route point carries over.
                    resetTracks()

                    setFacingDirection(2)
                    updateDirection()
                } else {
                    addCmd(1006)
                    addCmd(12, 0)
                    addCmd(13, 30)
                    addCmd(15, 5)
                    addCmd(1000, 1)

                    addCmd(8)

                    addCmd(12, 0)
                    addCmd(13, 30)
                    addCmd(11, 0)
                }
                // Both paths end by sitting, and the direct setState(3) lets the queue start
                // running.
                addCmd(1009)
                setState(3)
            }
            "dog_fetch_jump" -> {
                // Queues the jump, whose track end reports a catch, then a stretch of base
                // commands, then putting the stick down (1027).
                addCmd(4, 1500)
                addCmd(1007)

                addCmd(12, -90)
                addCmd(13, 27)
                addCmd(17, 1)
                addCmd(11, 1)
                addCmd(17, 0)
                addCmd(19, 0)
                addCmd(1027, 0)
            }
            "dog_fetch_throwover_start" -> {
                val time = eventValue

                addCmd(4, 750)
                addCmd(1032, 0)
                addCmd(1030, 0)
                addCmd(1031, 0)
                addCmd(1029, 0)

                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(11, 23)
                addCmd(1005, 0)

                // The event value, negated, becomes the parameter of this move.
                addCmd(12, -time)
                addCmd(13, 30)
                addCmd(11, 5)

                // Picks up the stick (1028) after the dog has run out and stopped, then turns back
                // and ends by putting it down.
                addCmd(1028)

                addCmd(1032, 1)
                addCmd(1029, 1)

                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(11, 23)

                addCmd(12, -90)
                addCmd(13, 27)
                addCmd(17, 1)
                addCmd(11, 1)

                addCmd(17, 0)
                addCmd(19, 0)

                addCmd(1027, 0)
            }
            "dog_fetch_go_to_initial" -> {
                addCmd(1032, 0)
                // One branch starts from a turn and a run start; the other uses the combined
                // walk-run-walk turn. Both then continue with the same shared tail of the
                // sequence.
                if (initialRunChance.roll()) {
                    addCmd(12, 0)
                    addCmd(13, 27)
                    addCmd(11, 1)
                    addCmd(1030)
                    addCmd(1031)
                    addCmd(1000, 0)
                    addCmd(1006)
                } else {
                    addCmd(1030, 0)
                    addCmd(1031, 0)
                    addCmd(1029, 0)
                }
                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(11, 5)
                addCmd(1030, 0)
                addCmd(1031, 0)
                addCmd(1000, 1)
                addCmd(1005, 0)
                addCmd(12, 0)
                addCmd(13, 30)
                addCmd(11, 0)
                addCmd(1009, 0)
                addCmd(1032, 1)
            }
            else -> {}
        }
    }

    /**
     * Codes below 1000 go to the base unchanged. Dog codes store state2 and stateParam, then start
     * their clip, or chain to state 3 when there is nothing to play.
     */
    override fun setState(stateName: Int, stateParam: Int) {
        if (stateName < 1000) {
            super.setState(stateName, stateParam)
            return
        }
        val prevState2 = state2
        state2 = stateName
        this.stateParam = stateParam

        // Every dog state clears the throw flag. Only 1007 and 1028 set it again below.
        stickThrown = false

        when (state2) {
            1000 -> {
                // If DirectionUtil.sign gives -1 or 1, this compares the parameter with 0 or 1. A
                // parameter that matches the current facing skips the turn.
                if (stateParam == (DirectionUtil.sign(direction) + 1) / 2) {
                    setState(3)
                } else {
                    playAnimation(0, "$moveType/turn", false)
                }
            }

            1005 -> {
                startWalking()
                playAnimation(0, "run/end", false, true)
            }

            1006 -> {
                startRunning()
                playAnimation(0, "run/start", false, false)
            }

            1007 -> {
                playAnimation(0, animationNames[0], false, true)
                stickProgress = 0f
                // Records where the jump began.
                moveVector = position
                stickThrown = true
            }

            1008 -> {
                playAnimation(0, "idle/peeing", false, true)
            }

            1009 -> {
                // The sit clip takes override only when the parameter is 0. State 1018 uses the
                // same rule.
                playAnimation(0, animationNames[7], false, stateParam == 0)
            }

            1010 -> {
                playSound("village_dog_scratching")
                playAnimation(0, animationNames[4], false, true)
            }

            1011 -> {
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
                playAnimation(0, animationNames[13], false, true)
            }

            1014 -> {
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
                playAnimation(0, animationNames[12], false, true)
            }

            1015 -> {
                playAnimation(0, animationNames[10], false, true)
            }

            1016 -> {
                playAnimation(0, animationNames[9], false, true)
            }

            1017 -> {
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
                playSound("village_dog_howl")
                playAnimation(0, animationNames[11], false, true)
                eventManager.post(EventMessage("dog_bark", this))
            }

            1018 -> {
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
                playAnimation(0, animationNames[8], false, stateParam == 0)
            }

            1019 -> {
                playAnimation(0, "idle/walking_on_hind_legs", false, true)
            }

            1022 -> {
                playAnimation(0, animationNames[5], false, true)
                eventManager.post(EventMessage("dog_bark", this))
            }

            1023 -> {
                playAnimation(0, animationNames[6], false, true)
            }

            1024 -> {
                playAnimation(0, animationNames[3], false, true)
            }

            1027 -> {
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, "idle/head_stick_down", false, false)
            }

            1028 -> {
                stickThrown = true
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, animationNames[2], false, false)
            }

            1029 -> {
                if (stateParam == (DirectionUtil.sign(direction) + 1) / 2) {
                    setState(3)
                } else {
                    startRunning()
                    playAnimation(0, "walk/turn_walk_run_walk", false)
                }
            }

            1030 -> {
                timer = 300L
                // Fades the tail track over the same 300 ms the tick waits. Storing the previous
                // state makes a nonzero parameter mean "keep waiting".
                stopTrack(1, timer * 0.001f)
                this.stateParam = prevState2
            }

            1031 -> {
                val trackEntry = trackEntries[2]
                if (trackEntry != null && !trackEntry.isComplete) {
                    // A head clip that is still running is played at three times speed so the wait
                    // in doTick ends sooner.
                    trackEntries[2]?.timeScale = 3f
                    this.stateParam = prevState2
                } else {
                    stopTrack(2, 0f)
                    setState(3)
                }
            }

            1032 -> {
                headAllowed = stateParam != 0
                setState(3)
            }

            1033 -> {
                // Hides the grandpa's sausage object and shows the dog's slot, so only one sausage
                // is visible.
                fetchScript?.sausageObject?.visible = false
                sausageVisible = true
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
                playAnimation(0, animationNames[14], false, false)
            }

            1034 -> {
                // Depth beyond 450 picks the first back exit, otherwise the first front exit. The
                // chosen node replaces the parameter that was passed in.
                this.stateParam = if (actor.worldZ > 450f) {
                    worldModel.backExits.first()
                } else {
                    worldModel.frontExits.first()
                }
                startRunning()
                disableTurns(false)
                setMoveOffset(Vector2(0f))
                // If the step toward the exit cannot be taken, the dog goes idle instead of
                // running.
                if (!validateMove(this.stateParam)) {
                    setState(3)
                }
            }

            1035 -> {
                val p = routeGraph.getPoint(this.stateParam).position
                val vector = Vector2(0f, 0f)

                actor.worldZ = p.data[1]
                // Screen x comes from mapping the global origin into the container's local space.
                actor.screenX = container.globalToLocal(vector).data[0]

                // move the dog at -50px from his entrance point
                actor.worldX = actor.worldX - 50f
                // Never further right than 50 units left of the entrance point, even after the
                // shift above.
                actor.worldX = min(actor.worldX, p.data[0] - 50f)

                setFacingDirection(2)
                updateDirection(false)
                velocity.data[0] = walkSpeed * DirectionUtil.sign(direction)
                velocity.data[2] = 0f

                startWalking()
                // These three commands are inserted with insertCmd rather than appended. They walk
                // the dog to the entrance node before anything else that is queued.
                insertCmd(22, this.stateParam)
                insertCmd(12, 0)
                insertCmd(13, 0)

                setState(3)
            }

            1036 -> {
                playAnimation(0, "walk/end", false)
                playAnimation(0, animationNames[7], false, true)
            }

            1037 -> {
                autoAllowHead = stateParam != 0
                setState(3)
            }

            else -> {}
        }
    }

    private val fetchActor: SpineActor?
        get() {
            // Null whenever the fetch script chain in fetchScript fails.
            val fetchScript = fetchScript ?: return null
            return fetchScript.stickActor
        }

    val isFetching: Boolean
        get() = fetching

    // ----- the base's members under the names this file uses -----

    private val spine: SpineObject get() = spineObject
    private val eventManager: EventBus get() = getEventBus()
    /** The seconds left on the dog's move (what a head clip must fit in). */
    private val actorSpeed: Float get() = getRemainingTime()
    /**
     * Progress of the current play, used by state 1000 for its depth swing.
     */
    private val trackProgress: Float get() = getPlayProgress()

    private fun setMoveVelocity(value: Vector3) = applyVelocity(value)

    private fun followRoute(state: Int, nodeId: Int, dt: Float) = updateState(state, nodeId, dt)

    /**
     * Planar distance to the node in stateParam must be strictly under the limit. Example: an
     * offset of (30, 40) is exactly 50, so it does not count as near for 50.
     */
    private fun isNearTarget(distance: Float): Boolean {
        val delta = routeGraph.getNode(stateParam).getPosition().minus(getWorldPos())
        return sqrt(delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1]) < distance
    }

    private fun disableTurns(value: Boolean) = setTurnsDisabled(value)

    /** Starts the step toward route node [nodeId]; false when it can't be taken. */
    private fun validateMove(nodeId: Int): Boolean {
        // The move start is reset to the current position before applyRouteStep is asked for the
        // step.
        setMoveStart(getWorldPos())
        return applyRouteStep(nodeId)
    }
}
