/*
 * Drives grandpa on the village bench through a private range of states, 2000 to 2005, and hands
 * every lower state to the base actor. queueActions fills the command queue with a bench routine
 * for the chosen variant, and setState plays the matching entry of benchAnimations. setState also
 * starts and stops the music loop. updateFrame eases the seat height and fires the book-fall event
 * partway into the fear reaction. Village events (rain, the tractor, barking, the cow asking to
 * interact) reshape the queue through onEvent, and the subscriptions made in onEnter are dropped
 * again in initialize.
 */
package app.grandpa

import village.cow2.CowController
import app.actor.SpineActor
import app.mood.MoodIndicator
import app.scene.WalkingActor.ApproachData
import app.scene.CharacterActor.HeadVariation
import app.core.DebugFlags
import rs.core.event.EventListener
import events.EventBus.EventMessage
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import sound.LoopSound
import util.randomItem
import kotlin.math.exp
import app.scene.WalkingActor
import kotlin.random.Random

class GrandpaBench(
    controller: SceneController,
    actor: SpineActor,
    val variant: Int,
    private val mood: MoodIndicator,
    options: Int = 0,
) : GrandpaHomeActor("grandpa_bench", controller, actor, options), EventListener<EventMessage> {

    companion object

    /**
     * Set by the "rain" event; once true, the next queueActions ends the routine and sends grandpa
     * away.
     */
    private var raining = false
    /**
     * Created at most once per instrument start, because each branch in setState checks for null
     * first; stopped on a finish parameter and in initialize, but the reference is kept.
     */
    private var musicLoop: LoopSound? = null
    /**
     * Starts true so that no book-fall event can fire until state 2003 resets it; it then goes
     * back to true once the event is sent.
     */
    private var bookFallTriggered = true

    /**
     * Every custom state picks its animation from this array by index, so reordering it changes
     * what the states, shouldTrackHead, isActionFrameEvent and queueActions refer to.
     */
    private val benchAnimations: Array<String> = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_3",
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        "bench/bench_sleep_reaction",
        "bench/bench_sleep_reaction2",
        "bench/bench_sleep_reaction3",
        "bench/bench_sleep_reaction4",
    )

    init {
        isGravityEnabled = false
        turnEnd = 0.65f
        // Listing the main actor here lets separateNeighbors push grandpa and the player's
        // character apart while he sits.
        neighbors.add(worldModel.mainActor)
    }

    override fun setState(state: Int, param: Int) {
        if (DebugFlags.isDebug && isDebug) p("===${actor.name}.setState(${getCmdName(state)}, $param)")
        // States below 2000 belong to the base actor; only the six bench states are handled here.
        if (state < 2000) {
            super.setState(state, param)
            return
        }

        currentState = state
        stateParam = param
        when (state) {
            2000 -> {
                playAnimation(0, benchAnimations[state - 2000], false)
            }
            2001 -> {
                // Sits back on bench_sit with the extra flags, which is how getting up is played.
                playAnimation(0, benchAnimations[0], false, false, true)
            }
            2002 -> {
                // Parameters 10 and 12 are the balalaika and guitar start animations; the
                // persistent "music_play" message lasts until a finish cancels it.
                if (stateParam == 10 || stateParam == 12) {
                    timelineLayer.dispatch(EventMessage("music_play", this, persistent = true))
                }
                // 14 and 15 are the two guitar loops and 9 the balalaika loop. 13 and 11 are their
                // finishes, which cancel the message and stop the sound.
                if (musicLoop == null && stateParam in 14..<16) {
                    musicLoop = loadSoundEffect("village_guitar_loop.ogg", true)
                } else if (musicLoop == null && stateParam == 9) {
                    musicLoop = loadSoundEffect("balalaika.ogg", true)
                } else if (stateParam == 13 || stateParam == 11) {
                    timelineLayer.cancel("music_play")
                    musicLoop?.stop()
                }
                // stateParam is a direct index into benchAnimations, e.g. 9 plays the balalaika
                // loop and 13 the guitar finish.
                playAnimation(0, benchAnimations[stateParam], false)
            }
            2003 -> {
                // Re-arms the book-fall event, which updateFrame sends once the fear reaction is
                // far enough in.
                bookFallTriggered = false
                playAnimation(0, benchAnimations[19], false)
            }
            2004 -> {
                playSound("ru/${randomItem(arrayOf("nu_i_nu", "yo_mayo"))}.ogg")
                playAnimation(0, benchAnimations[20], false)
            }
            2005 -> {
                playSoundDelayed(1200, "${randomItem(arrayOf("leaf_through1"))}.ogg")
                playAnimation(0, benchAnimations[22], false)
            }
        }
    }

    override fun onApproach(data: ApproachData) {
        val f = checkNotNull(data.cachedActor)
        if (f.name == "grandma") {
            wakeForTarget(f)
        }
    }

    override fun getRotationAnimation(walkAnim: String, rotate: Boolean): String? {
        return if (walkAnim == benchAnimations[0]) {
            if (rotate) "rotation/0" else null
        } else {
            super.getRotationAnimation(walkAnim, rotate)
        }
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        if (cur == next && cur == benchAnimations[0]) {
            return 0.1f
        }
        if (next == benchAnimations[4]) {
            return 0f
        }
        return super.getTransitionMix(cur, next)
    }

    /**
     * Runs when the queue needs new work: past the time limit or in rain the routine winds down,
     * otherwise one more round of idle actions is queued.
     */
    override fun queueActions() {
        // Variant 2 leaves after 30 seconds of elapsed time; the others leave after 180 seconds.
        val limit = if (variant == 2) 30f else (60 * 3).toFloat()
        if (raining || elapsed > limit) {
            when (variant) {
                // Each variant first plays its own finish: 7 sleep finish, 13 guitar finish, 11
                // balalaika finish, 17 book finish; then it gets up.
                0 -> addCmd(2002, 7)
                1 -> addCmd(2002, 13)
                2 -> addCmd(2002, 11)
                3 -> addCmd(2002, 17)
            }
            addCmd(2001, 0)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        }
        else {
            when (variant) {
                0 -> {
                    // One time in five grandpa naps: sleep start, then the sleep loop, then sleep
                    // finish. Otherwise he plays one idle from index 1 to 5.
                    if (rng().randomInt(5) == 0) {
                        addCmd(2002, 6)
                        // The range 0..n runs n + 1 times, so a draw of 8 to 12 gives 9 to 13
                        // sleep loops.
                        for (i in 0..rng().randomIntInRange(8, 12)) {
                            addCmd(2002, 8)
                        }
                        addCmd(2002, 7)
                    } else {
                        addCmd(2002, rng().randomIntInRange(1, 5))
                    }
                }
                1 -> {
                    // n is 2 or 3, so one of the two guitar loops (14 or 15) is chosen and kept
                    // for this whole round.
                    val n = rng().randomIntInRange(2, 3)
                    for (i in 0..rng().randomIntInRange(2, 5)) {
                        addCmd(2002, 12 + n)
                    }
                }
                2 -> for (i in 0..rng().randomIntInRange(2, 5)) {
                    addCmd(2002, 9)
                }
                3 -> {
                    for (i in 0..rng().randomIntInRange(7, 10)) {
                        addCmd(2002, 18)
                        addCmd(2005)
                        // From a draw out of 16: 0 is fear (1 in 16), 1–2 surprise, 3–4 the
                        // thought reaction, and 5–15 add nothing extra.
                        when (rng().randomInt(16)) {
                            0 -> {
                                addCmd(2003)
                            }
                            1, 2 -> {
                                addCmd(2004)
                            }
                            3, 4 -> {
                                addCmd(2002, 21)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Head tracking is turned off during sleep, book reading, the book reactions and the sleep
     * reactions, so these animations keep their own head pose.
     */
    override fun shouldTrackHead(baseAnim: String): Boolean {
        if (listOf(benchAnimations[6], benchAnimations[7], benchAnimations[8], benchAnimations[18], benchAnimations[19], benchAnimations[20], benchAnimations[21], benchAnimations[23], benchAnimations[24], benchAnimations[25], benchAnimations[26]).contains(baseAnim)) {
            return false
        }
        return super.shouldTrackHead(baseAnim)
    }

    /**
     * Stops the music and cancels "music_play" around the base reset, and drops the event
     * subscriptions made in onEnter.
     */
    override fun initialize() {
        musicLoop?.stop()
        super.initialize()
        timelineLayer.cancel("music_play")
        timelineLayer.unsubscribe(this)
    }

    override fun getCmdName(state: Int): String {
        return when (state) {
            2000 -> "SIT"
            2001 -> "GETUP"
            2002 -> "ACTION"
            2003 -> "BOOK_FEAR"
            2004 -> "BOOK_SURPRISE"
            2005 -> "LEAF_THROUGH"
            else -> super.getCmdName(state)
        }
    }

    override fun onEnter() {
        addCmd(1001, 0)
        addCmd(1002, 0)
        // The seat offset shifts grandpa along X, so actors that share the bench do not overlap.
        val seatOffset = worldModel.benchSeats.allocate(actor)
        // With flag 1 he is placed straight on node 34; otherwise the commands below walk him
        // there, with 34 passed to command 11.
        if (testFlag(1)) {
            val point = routeGraph.getNode(34).position
            actor.worldX = point.coords[0] + seatOffset
            actor.worldZ = point.coords[1]
        } else {
            addCmd(18)
            addCmd(501)
            if (mood.tryStretchGrandpa() && !hasHandItem) {
                addCmd(1009, 0)
            }
            addCmd(12, seatOffset)
            addCmd(11, 34)
        }
        // After sitting, variants 1–3 play their instrument or book start (12, 10, 16); variant 0
        // starts with no extra step.
        addCmd(2000, 0)
        when (variant) {
            1 -> addCmd(2002, 12)
            2 -> addCmd(2002, 10)
            3 -> addCmd(2002, 16)
        }
        super.onEnter()
        timelineLayer.subscribe("rain", this)
        timelineLayer.subscribe("appear", this)
        timelineLayer.subscribe("disappear", this)
        timelineLayer.subscribe("dog_bark", this)
        timelineLayer.subscribe("beware_road", this)
        timelineLayer.subscribe("interaction_request", this)
        // Grandma coming within 100 units reaches onApproach, which can wake grandpa.
        watchApproach(ApproachData("grandma", distance = 100f))
    }

    override fun updateFrame(deltaMs: Long) {
        super.updateFrame(deltaMs)

        val dtSec = deltaMs / 1000f
        // States 2000–2002 keep grandpa on the route's depth line, one unit in front, while he
        // sits.
        when (currentState) {
            in 2000..<2003 -> {
                advanceTrack(0, dtSec)
                separateNeighbors(dtSec)
                actor.worldZ = routeGraph.project(worldPos).coords[1] + 1f
                // Ease the seat height towards sitting (-20) or standing (0)
                when (currentState) {
                    2000 -> {
                        // Exponential ease toward the target height: from 0 with dtSec 0.5,
                        // exp(-1) ≈ 0.368, so y becomes 20 × 0.368 − 20 ≈ −12.6.
                        actor.worldY = (actor.worldY - -20f) * exp(-dtSec * 2f) + -20f
                    }
                    2001 -> {
                        actor.worldY = (actor.worldY - 0f) * exp(-dtSec * 2f) + 0f
                    }
                    else -> {
                        actor.worldY = -20f
                    }
                }
            }
            2003 -> {
                val entry = trackEntries[0]
                // Checked before the track advances; 121/30 is about 4.03 seconds into the fear
                // reaction.
                if (!bookFallTriggered && entry != null && entry.trackTime >= 121f / 30f) {
                    bookFallTriggered = true
                    timelineLayer.dispatch(EventMessage("book_fall", this))
                }
                advanceTrack(0, dtSec)
                separateNeighbors(dtSec)
                actor.worldZ = routeGraph.project(worldPos).coords[1] + 1f
            }
            // The book reactions only advance their animation; they do not touch position or
            // neighbor spacing.
            2005, 2004 -> {
                advanceTrack(0, dtSec)
            }
        }
        musicLoop?.let {
            updateLoop(it)
        }
    }

    override fun onEvent(event: EventMessage) {
        val s = event.type
        when (s) {
            "beware_road", "appear", "disappear", "dog_bark" -> {
                // The tractor draws grandpa's gaze when it appears. When it leaves, his gaze goes
                // back to random, but only if he was looking at it.
                if (s == "appear") {
                    val sender = checkNotNull(event.sender)
                    if (sender.actor.name == "tractor") {
                        setHeadVariation(HeadVariation.TARGET, sender.actor)
                    }
                    return
                }
                if (s == "disappear") {
                    val sender = checkNotNull(event.sender)
                    if (sender.actor.name == "tractor") {
                        if (targetActor == sender.actor) {
                            setHeadVariation(HeadVariation.RANDOM)
                        }
                    }
                    return
                }

                // Barking and road warnings wake grandpa, but only if he is asleep; see
                // wakeForTarget.
                wakeForTarget(checkNotNull(event.sender?.actor))
            }
            "rain" -> {
                raining = true
                // Drops the queued loops and idles but keeps start and finish steps, so an
                // instrument or nap still closes properly.
                removeCmdIf { isActionFrameEvent(it) }
                addCmd(9, 0)
            }
            "interaction_request" -> {
                val t1 = checkNotNull(event.sender).actor
                val script = checkNotNull(t1.script)
                // Answers 1 only to the player's cow, when it can interact, while grandpa is in
                // sleep start (6) or the sleep loop (8); every other request gets 0.
                if (t1 == worldModel.mainActor && script is CowController && script.canInteract() && currentState == 2002 && (stateParam == 6 || stateParam == 8)) {
                    timelineLayer.dispatch(EventMessage("interaction_response", this, 1))
                } else {
                    timelineLayer.dispatch(EventMessage("interaction_response", this, 0))
                }
            }
        }
    }

    override fun getTrackTimeScale(track: Int, name: String): Float {
        // All bench animations play at the reciprocal of playbackSpeed; any other name uses the
        // base scale.
        if (benchAnimations.contains(name)) {
            return 1f / playbackSpeed
        }
        return super.getTrackTimeScale(track, name)
    }

    private fun wakeForTarget(actor: Actor) {
        // Only a sleeping grandpa reacts: he looks at the actor for the time given (8000), and his
        // queue is replaced by sleep finish, three bench_idle_1 and command 3.
        if (listOf(benchAnimations[6], benchAnimations[8]).contains(trackAnimNames[0])) {
            setHeadVariation(HeadVariation.TARGET, actor, 8000)
            removeCmdIf()
            addCmd(2002, 7)
            addCmd(2002, 1)
            addCmd(2002, 1)
            addCmd(2002, 1)
            addCmd(3)
        }
    }

    private fun isActionFrameEvent(it: Pair<Int, Int>): Boolean {
        // Matches the sit and idle indices 0–5, the sleep loop, the instrument loops and book
        // indices 18–20. It leaves out 6–7 and 10–13 (nap and instrument start and finish), 16–17
        // (book start and finish) and 21.
        return it.first == 2002 && (it.second in 0..5 || listOf(8, 9, 14, 15, 18, 19, 20).contains(it.second))
    }

    // ----- the base's members under the names this file uses -----

    /** The sender of a village message, as the walker it is. */
    private val Any.actor: SpineActor get() = (this as WalkingActor).actor

    /**
     * Adds the watch through the base actor's addApproach.
     */
    private fun watchApproach(data: ApproachData) = addApproach(data)

    /**
     * Every random draw in this class comes from the base actor's generator.
     */
    private fun rng(): Random = getRandom()

    /**
     * Returns 0 to n − 1.
     */
    private fun Random.randomInt(n: Int): Int = nextInt(n)

    /** A number from [from] to [to], both included. */
    private fun Random.randomIntInRange(from: Int, to: Int): Int = nextInt(from, to + 1)

    private fun updateLoop(sound: LoopSound) = updateSound(sound)

    /**
     * The call with no block goes to the base actor's removeCmd; the block form used for rain is a
     * different overload.
     */
    private fun removeCmdIf() = removeCmd()
}
