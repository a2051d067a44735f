/*
 * Queues and plays a grandpa's fitness routines. setupActor picks a stand point and a routine from
 * the variant and mood, then queues command codes with addCmd. setState plays Spine animations on
 * track 0 for codes 2000 and up and passes lower codes to GrandpaHomeActor. setState stores the
 * active code in state2 and stateParam, which updateFrame reads on each frame to advance track 0
 * or, for the two moonwalk states, to slide worldX along the moonwalk track. The remaining
 * overrides adjust speed, time scale, rotation and head tracking for the workout animations.
 */
package app.grandpa

import app.actor.SpineActor
import app.core.AppContext
import app.core.DebugFlags
import math.MathUtil
import math.Vector2
import app.mood.MoodIndicator
import kotlin.math.abs
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import collection.CollectionUtil
import kotlin.random.Random

/**
 * The variant chooses the routine in setupActor: 0 queues the workout series, 1 the random
 * exercises and 2 the lotos sequence. The mood supplies the hat type and the tiredness check.
 */
class GrandpaWorkout(
    controller: SceneController,
    actor: SpineActor,
    private val variant: Int,
    private val mood: MoodIndicator,
    index: Int = 0
) : GrandpaHomeActor("grandpa_workout", controller, actor, index) {
    /**
     * Assigned only in states 2014 and 2015, and read by updateFrame only while state2 is one of
     * those two codes.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Captured only in state 2014. State 2015 reuses whatever 2014 stored last, and
     * playRandomExercise always queues 2015 right after 2014.
     */
    private var moonwalkOrigin = Vector2()
    /**
     * Recomputed on every frame as 1 / playbackSpeed, so a playbackSpeed of 2.0 gives 0.5.
     * getTrackTimeScale returns it for the listed workout animations.
     */
    private var ownTimeScale = 1.0f

    /**
     * Positions matter, because setState, getTrackSpeed and shouldTrackHead index into this array.
     * State 2024 also uses stateParam as a raw index, so addCmd(2024, 4) plays "mini_scene/sweat".
     * Reordering the entries changes what those callers play.
     */
    private val animNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation"
    )

    /**
     * Codes below 2000 go entirely to the base class. Codes from 2000 up are recorded before they
     * are dispatched, so updateFrame can follow them.
     */
    override fun setState(state: Int, param: Int) {
        if (DebugFlags.enabled && isVerbose()) {
            log("===" + sceneActor.name + ".setState(" + getCmdName(state) + ", " + param + ")")
        }
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        state2 = state
        stateParam = param
        when (state) {
            2000 -> {
                // Many cases clear velocity by copying a zero vector's two components into data[0]
                // and data[2]. Index 1 is left as it was.
                playAnimation(0, animNames[15], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2001 -> {
                // Cases without the velocity reset, such as this one, keep whatever velocity the
                // previous state left.
                playAnimation(0, animNames[10], false, true)
            }
            2002 -> {
                playAnimation(0, "fitness/press_anmation", false, true)
            }
            2003 -> {
                playAnimation(0, animNames[17], false, true)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2004 -> {
                playAnimation(0, animNames[16], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2005 -> {
                playAnimation(0, "fitness/workout_plank_idle", false, true)
            }
            2006 -> {
                playAnimation(0, animNames[11], false, true)
            }
            2007 -> {
                playAnimation(0, animNames[6], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2008 -> {
                playAnimation(0, animNames[7], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2009 -> {
                playAnimation(0, animNames[8], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2010 -> {
                playAnimation(0, animNames[9], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2011 -> {
                playAnimation(0, animNames[12], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2012 -> {
                // Velocity is cleared before the wheel animations are queued, so getTrackSpeed
                // alone drives motion during the wheel.
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
                playAnimation(0, animNames[1], false)
                // abs makes the sign of the parameter irrelevant. A parameter of 2 gives start,
                // idle, idle, finish. A parameter of 0 gives an empty range, so only start and
                // finish play.
                val cycles = abs(stateParam)
                for (n in 1..cycles) {
                    playAnimation(0, animNames[0], false, true)
                }
                playAnimation(0, animNames[2], false, true)
            }
            2013 -> {
                playAnimation(0, animNames[13], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2014 -> {
                // The slide in updateFrame is measured from this position, so it must be captured
                // before the track starts.
                moonwalkOrigin = getWorldPosition()
                // checkNotNull throws IllegalStateException if no track entry comes back, since
                // updateFrame reads trackMoonwalk on every frame of this state.
                trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false))
                // When the rotation entry completes, the callback sets facing 2 and calls
                // changeState(3). State 2015 does the same with facing 1.
                playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                    facingDirection = 2
                    updateFacing()
                    changeState(3)
                }
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2015 -> {
                trackMoonwalk = checkNotNull(playAnimation(0, animNames[14], false, true))
                playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                    facingDirection = 1
                    updateFacing()
                    changeState(3)
                }
            }
            2016 -> {
                playAnimation(0, animNames[18], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2017 -> {
                playAnimation(0, animNames[19], false, true)
            }
            2018 -> {
                playAnimation(0, animNames[20], false, true)
            }
            2019 -> {
                playAnimation(0, animNames[21], false)
                val v = velocity
                val zero = Vector2(0.0f)
                v.data[0] = zero.data[0]
                v.data[2] = zero.data[1]
            }
            2020 -> {
                playAnimation(0, animNames[22], false, true)
            }
            2021 -> {
                playAnimation(0, animNames[23], false, true)
            }
            2022 -> {
                playAnimation(0, animNames[3], false, true)
            }
            2023 -> {
                playAnimation(0, animNames[5], false)
            }
            2024 -> {
                // No bounds check: a stateParam outside 0..23 throws
                // ArrayIndexOutOfBoundsException. Both routine builders pass 4.
                playAnimation(0, animNames[stateParam], false)
            }
        }
    }

    /**
     * Any name in animNames maps to "rotation/0" whatever z is. Other names use the inherited
     * rule.
     */
    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        return if (animNames.contains(walkAnim)) {
            "rotation/0"
        } else {
            super.getRotationAnimation(walkAnim, z)
        }
    }

    /**
     * Speed depends on which wheel clip is current and on progress = trackTime / trackDuration.
     * For example, with a duration of 2.0 and a time of 1.0, progress is 0.5, so the finish clip
     * still returns twice the walk speed. At 1.3, progress is 0.65 and the speed is 0.
     */
    override fun getTrackSpeed(): Float {
        val track = spine.state.getCurrent(0) ?: return 0.0f
        val anim = track.animationName ?: return 0.0f
        val progress = track.trackTime / track.trackDuration
        return when (anim) {
            animNames[0] -> getWalkSpeed() * 2.0f
            animNames[1] -> getWalkSpeed() * 0.5f
            animNames[2] -> {
                if (progress < 0.6f) {
                    getWalkSpeed() * 2.0f
                } else {
                    0.0f
                }
            }
            else -> super.getTrackSpeed()
        }
    }

    /**
     * Replaces the inherited handler with a no-op, so an empty command queue triggers nothing from
     * this class.
     */
    override fun onCommandsEmpty() {
        return
    }

    override fun shouldTrackHead(baseAnim: String): Boolean {
        // Lists the lotos clips (indices 3 and 18 to 23). The list is rebuilt on every call, and
        // head tracking is turned off for any of them.
        val filtered = CollectionUtil.listOf(
            arrayOf(
                animNames[3],
                animNames[18],
                animNames[19],
                animNames[20],
                animNames[21],
                animNames[22],
                animNames[23]
            )
        )
        return if (filtered.contains(baseAnim)) {
            false
        } else {
            super.shouldTrackHead(baseAnim)
        }
    }

    /**
     * setState uses these names in its verbose log. Code 2024 has no entry here and falls through
     * to super.
     */
    override fun getCmdName(command: Int): String {
        return when (command) {
            2000 -> "START_PRESS"
            2001 -> "STOP_PRESS"
            2002 -> "PRESS"
            2003 -> "BREATH"
            2004 -> "PLANK_START"
            2005 -> "PLANK_IDLE"
            2006 -> "PLANK_STOP"
            2007 -> "WORKOUT1"
            2008 -> "WORKOUT2"
            2009 -> "WORKOUT3"
            2010 -> "WORKOUT4"
            2011 -> "SLOPES"
            2012 -> "WHEEL"
            2013 -> "SIT_UP"
            2014 -> "MOONWALK_R"
            2015 -> "MOONWALK_L"
            2016 -> "LOTOS1_START"
            2017 -> "LOTOS1_IDLE"
            2018 -> "LOTOS1_STOP"
            2019 -> "LOTOS2_START"
            2020 -> "LOTOS2_IDLE"
            2021 -> "LOTOS2_FLY"
            2022 -> "LOTOS2_STOP"
            2023 -> "HEADSTAND"
            else -> super.getCmdName(command)
        }
    }

    override fun setupActor() {
        var standPoint = Vector2(0.0f)
        // The stand point is node 8, node 9 or node 0. For variant 2 the odds are 1/2, 1/4 and
        // 1/4; for other variants node 8 is never chosen and nodes 9 and 0 get 1/2 each.
        val standPointIndex =
            if (variant == 2 && getRandom().nextInt(2) == 0) {
                8
            } else if (getRandom().nextInt(2) == 0) {
                9
            } else {
                // share lies in [0.2, 0.5). If node 0 is at (100, 0) and node 2 at (0, 0), a share
                // of 0.3 gives an offset of (30, 0) from node 0.
                val share = getRandom().nextFloat() * 0.3f + 0.2f
                standPoint = getRouteGraph().getNode(0).getPoint().sub(getRouteGraph().getNode(2).getPoint()).mul(share)
                0
            }
        addCmd(1001, 0)
        // Each of the three hat types queues its own command.
        when (mood.getHatType()) {
            MoodIndicator.HatType.NAKED -> {
                addCmd(1003)
            }
            MoodIndicator.HatType.HEADBAND -> {
                addCmd(1004)
            }
            MoodIndicator.HatType.WINTER_HAT -> {
                addCmd(1005)
            }
        }
        // With flag 1 the actor is placed immediately at the node minus the offset, mapping the
        // vector's x to worldX and its y to worldZ. Otherwise the move is queued as commands.
        if (testFlag(1)) {
            getRouteGraph().getNode(standPointIndex).getPoint().sub(standPoint).also {
                sceneActor.worldX = it.data[0]
                sceneActor.worldZ = it.data[1]
            }
        } else {
            addCmd(18)
            addCmd(501)
            // The tired command is added only when the actor is also not busy.
            if (mood.isTired() && !isBusy()) {
                addCmd(1009)
            }
            // The offset is negated and truncated to Int, so 30.7 is queued as -30.
            addCmd(12, -standPoint.data[0].toInt())
            addCmd(13, -standPoint.data[1].toInt())
            addCmd(15, standPointIndex)
        }
        // A variant outside 0..2 queues no exercise, but the closing commands below are still
        // added.
        when (variant) {
            0 -> playWorkoutSeries()
            1 -> playRandomExercise()
            2 -> playLotosSequence()
        }
        // These closing commands follow every routine. super.setupActor runs only after the whole
        // queue is built.
        addCmd(14, 2)
        addCmd(18)
        addCmd(500, 0)
        addCmd(5, 0)
        super.setupActor()
    }

    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        ownTimeScale = 1.0f / playbackSpeed
        // dt is in milliseconds, so 16 becomes 0.016 seconds for advanceTrack.
        val ps = dt / 1000.0f
        when (state2) {
            2000,
            2001,
            2002,
            2003,
            2004,
            2005,
            2006,
            2007,
            2008,
            2009,
            2010,
            2011,
            2012,
            2013,
            2016,
            2017,
            2018,
            2019,
            2020,
            2021,
            2022,
            2023,
            2024 -> {
                advanceTrack(0, ps)
            }
            // The moonwalk slides the actor along x between the origin and a point 70 units to its right.
            2014 -> {
                val origin = moonwalkOrigin
                val moonwalkRight = origin.add(Vector2(70.0f, 0.0f))
                val trackTime = trackMoonwalk.trackTime
                // The ratio is the elapsed fraction of the track. With trackTime 0.5 and 1.5
                // remaining, the ratio is 0.25, so worldX = origin + 17.5. The clamp keeps the
                // actor within the 70-unit span.
                val ratio = MathUtil.clamp(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0.0f, 1.0f)
                sceneActor.worldX = origin.data[0] + (moonwalkRight.data[0] - origin.data[0]) * ratio
            }
            2015 -> {
                val origin = moonwalkOrigin
                val moonwalkLeft = origin.add(Vector2(70.0f, 0.0f))
                val trackTime = trackMoonwalk.trackTime
                val ratio = MathUtil.clamp(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0.0f, 1.0f)
                // Runs from origin + 70 back toward the origin as the ratio grows, so a ratio of
                // 0.25 gives origin + 52.5. This returns the actor over the span that 2014
                // covered.
                sceneActor.worldX = moonwalkLeft.data[0] + (origin.data[0] - moonwalkLeft.data[0]) * ratio
            }
        }
    }

    override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
        // The listed names scale by ownTimeScale. Other names use the inherited scale.
        return when (name) {
            "fitness/moon_walk",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/press_finish",
            "fitness/headstand",
            "fitness/wheel",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_start",
            "fitness/press_anmation",
            "fitness/slopes",
            "fitness/sit_up1" -> ownTimeScale
            else -> super.getTrackTimeScale(trackIndex, name)
        }
    }

    /**
     * Queues all four workouts in shuffled order, each preceded by command 502 with a random 0 or
     * 1, and ends with the breathing state 2003.
     */
    private fun playWorkoutSeries() {
        var i = 0
        for (anim in (0..3).shuffled()) {
            i += 1
            when (anim) {
                0 -> {
                    addCmd(502, getRandom().nextInt(2))
                    addCmd(2007, 0)
                }
                1 -> {
                    addCmd(502, getRandom().nextInt(2))
                    addCmd(2008, 0)
                }
                2 -> {
                    addCmd(502, getRandom().nextInt(2))
                    addCmd(2009, 0)
                }
                3 -> {
                    addCmd(502, getRandom().nextInt(2))
                    addCmd(2010, 0)
                }
            }
            // From the second workout on, nextFloat() > 0.4 adds a sweat clip about 60% of the
            // time.
            if (i >= 2 && getRandom().nextFloat() > 0.4f) {
                addCmd(2024, 4)
            }
        }
        addCmd(2003)
    }

    private fun playRandomExercise() {
        // The seeded Random makes the counts, the 502 values and the sweat choices repeat for the
        // same AppContext.randomSeed. shuffled() uses the default Random, so the exercise order
        // still varies.
        val random = Random(AppContext.randomSeed)
        var i = 0
        for (exercise in (0..6).shuffled()) {
            i += 1
            when (exercise) {
                0 -> {
                    addCmd(502, random.nextInt(2))
                    addCmd(2000, 0)
                    // nextInt(3, 7) excludes its upper bound, giving 3 to 6 presses. The plank
                    // below gets 2 to 5 idle repeats.
                    var bs = random.nextInt(3, 7)
                    while (bs > 0) {
                        addCmd(2002, 0)
                        bs -= 1
                    }
                    addCmd(2001, 0)
                }
                1 -> {
                    addCmd(502, random.nextInt(2))
                    addCmd(2004, 0)
                    var bs = random.nextInt(2, 6)
                    while (bs > 0) {
                        addCmd(2005, 0)
                        bs -= 1
                    }
                    addCmd(2006, 0)
                }
                2 -> {
                    addCmd(502, random.nextInt(2))
                    addCmd(2011, 0)
                }
                3 -> {
                    // The wheel runs twice with the same 1 or 2 cycles, first after 502 with 1 and
                    // then after 502 with 0.
                    val cycles = random.nextInt(1, 3)
                    addCmd(502, 1)
                    addCmd(2012, cycles)
                    addCmd(502, 0)
                    addCmd(2012, cycles)
                }
                4 -> {
                    addCmd(502, random.nextInt(2))
                    addCmd(2013, 0)
                }
                5 -> {
                    // The moonwalk pair is always queued as 2014 then 2015 after 502 with 0. 2015
                    // depends on the origin that 2014 records.
                    addCmd(502, 0)
                    addCmd(2014, 0)
                    addCmd(2015, 0)
                }
                6 -> {
                    addCmd(502, random.nextInt(2))
                    addCmd(2023, 0)
                }
            }
            if (i >= 2 && random.nextFloat() > 0.4f) {
                addCmd(2024, 4)
            }
        }
        addCmd(2003)
    }

    private fun playLotosSequence() {
        val random = Random(AppContext.randomSeed)
        // take(2) on a two-element shuffle keeps both sequences, so only their order changes. The
        // loop variable shadows the variant property.
        for (variant in (0..1).shuffled().take(2)) {
            when (variant) {
                0 -> {
                    addCmd(2016, 0)
                    // nextInt(4, 6) gives 4 or 5 idle repeats.
                    var bs = random.nextInt(4, 6)
                    while (bs > 0) {
                        addCmd(2017, 0)
                        bs -= 1
                    }
                    addCmd(2018, 0)
                }
                1 -> {
                    addCmd(2019, 0)
                    var bs = random.nextInt(4, 6)
                    while (bs > 0) {
                        addCmd(2020, 0)
                        bs -= 1
                    }
                    // Values 0 to 7 out of 10 give the fly clip (80%). Otherwise one more idle
                    // plays before the finish.
                    if (random.nextInt(10) < 8) {
                        addCmd(2021, 0)
                    } else {
                        addCmd(2020, 0)
                    }
                    addCmd(2022, 0)
                }
            }
        }
    }

    companion object
}
