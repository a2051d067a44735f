/*
 * Drives a grandpa actor who switches to a fisherman skeleton, walks to the water and fishes,
 * using seven states of its own from 2000 up. onEnter queues the skeleton swap, the walk or a
 * direct placement, and START_FISHING. onCommandsEmpty then queues a failed catch one time in
 * three, or a state picked by a die roll counted from FISHING_IDLE, until elapsed passes 180 and
 * the leaving sequence is queued. setState picks the animation and the fish or garbage
 * attachments. Once the skeleton is swapped, each change first hides both props and resets the
 * glares. updateFrame advances track 0 and, for the gold fish, drives its glow and a golden tint
 * on the whole skeleton.
 */
package app.grandpa

import app.actor.SpineActor
import app.core.DebugFlags
import color.ColorTransformUtil
import graphics.Easing
import kotlin.random.Random
import math.MathUtil
import math.Vector4
import random.Dice
import rs.core.p

class GrandpaFishing(
        controller: SceneController,
        actor: SpineActor,
        race: Int) : GrandpaHomeActor("grandpa_fishing", controller, actor, race) {
    /**
     * Stays false until SKEL_FISHERMAN swaps the skeleton, so the fish, garbage and glare slots
     * are touched only on the fisherman skeleton.
     */
    private var isReady = false
    private val dice = Dice(1)
    private var fishAlpha: Float = 1f
    private var garbageAlpha: Float = 1f
    /**
     * Fish picked on the last success; updateFrame compares it with the last FISH_ITEMS entry to
     * decide on the gold glow.
     */
    private var fishName: String = ""

    init {
        actor.setDirectionMode(0)

        setInertia(1f)
    }

    private fun setFishAlpha(value: Float) {
        fishAlpha = value
        // Of the eight values, only the fourth, the alpha multiplier, varies; callers pass 0, 1
        // and -1.
        requireSpineObject().setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
    }

    private fun setGarbageAlpha(value: Float) {
        garbageAlpha = value
        // Both garbage slots always share one alpha.
        for (slot in GARBAGE_SLOTS) {
            requireSpineObject().setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))

        }
    }

    override fun setState(state: Int, stateParam: Int) {
        if (DebugFlags.enabled && isLogEnabled()) p("===${worldActor.name}.setState(${getCmdName(state)}, $stateParam)")
        // Each state change first hides fish and garbage and overwrites both glare attachments, so
        // props from the last catch don't carry over into the next state.
        if (isReady) {
            setFishAlpha(0f)
            setGarbageAlpha(0f)
            requireSpineObject().setAttachment("glare", "")
            requireSpineObject().setAttachment("glare_in_bucket", "")
        }
        if (state < 2000) {
            super.setState(state, stateParam)
            return
        }
        when (state) {
            SKEL_FISHERMAN -> {
                setCurrentState(state)
                animationNames.set(0, "")
                requireSpineObject().setSkeleton("fisherman.skel")
                updateTurnFlags()
                playAnimation(0, "walk_normal")
                // isReady is set before the nested setState(3), so that call already resets the
                // props on the new skeleton; state 3 itself is handled by the base actor.
                isReady = true

                setState(3)
            }

            START_FISHING -> {
                setFacingDirection(1)
                playAnimation(0, "fishing_start", false, false)
                setCurrentState(state)
            }

            STOP_FISHING -> {
                // The actor turns to direction 2 for the finish; updateFrame passes a callback to
                // advanceAnimation that sets direction 1 again.
                setFacingDirection(2)
                playAnimation(0, "fishing_finish", false, false)
                setCurrentState(state)
            }

            FISHING_IDLE -> {
                playAnimation(0, "fishing_idle", false, false)
                setCurrentState(state)
            }

            FISHING_IDLE_SLEEP -> {
                playAnimation(0, "fishing_sleep_start", false, false)
                // Start, idle and end of the sleep all go to track 0, in that order.
                playAnimation(0, "fishing_sleep_idle", false, true)
                playAnimation(0, "fishing_sleep_end", false, true)
                setCurrentState(state)
            }

            FISHING_SUCCESS -> {
                playAnimation(0, "fishing_success", false, false)
                // Each of the four fish is equally likely; only gold_fish, the last entry, gets
                // glare attachments.
                this.fishName = FISH_ITEMS.random(Random.Default)
                requireSpineObject().setAttachment("fish", fishName)
                if (fishName == FISH_ITEMS.last()) {
                    requireSpineObject().setAttachment("glare", "fx_0003_glare_1")
                    requireSpineObject().setAttachment("glare_in_bucket", "fx_0003_glare_1")
                } else {
                    requireSpineObject().setAttachment("glare", "")
                    requireSpineObject().setAttachment("glare_in_bucket", "")
                }
                setFishAlpha(1f)
                // The second call overrides the first, leaving fishAlpha at -1f.
                setFishAlpha(-1f)
                setCurrentState(state)
            }

            FISHING_FAIL -> {
                // fail
                playAnimation(0, "fishing_fail", false, false)
                // One drink item is shown in both garbage slots.
                val name = DRINK_ITEMS.random(Random.Default)
                for (slot in GARBAGE_SLOTS) {
                    requireSpineObject().setAttachment(slot, name)

                }
                setGarbageAlpha(1f)
                setGarbageAlpha(-1f)
                setCurrentState(state)
            }
        }
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // Entering fishing_start, and going from fishing_finish to a walk, blend over 0.9;
        // fishing_fail starts with no blend.
        if (next == "fishing_start") return 0.9f
        if (cur == "fishing_finish" && next == "walk_normal") return 0.9f
        if (next == "fishing_fail") return 0f
        return super.getTransitionMix(cur, next)
    }

    override fun onCommandsEmpty() {
        // After 180, the finish animation is queued, followed by the base commands that lead the
        // actor off.
        if (elapsed > 180f) {
            addCmd(STOP_FISHING, 0)
            addCmd(1, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else {
            // FISHING_FAIL comes with probability one in three; otherwise the die result is added
            // to FISHING_IDLE to pick the state.
            if (randomGenerator.nextInt(3) == 0) {
                addCmd(FISHING_FAIL)
            } else {
                addCmd(dice.roll(3) + FISHING_IDLE)
            }
        }
    }

    override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            SKEL_FISHERMAN -> "SKEL_FISHERMAN"
            START_FISHING -> "START_FISHING"
            STOP_FISHING -> "STOP_FISHING"
            FISHING_IDLE -> "FISHING_IDLE"
            FISHING_IDLE_SLEEP -> "FISHING_IDLE_SLEEP"
            FISHING_SUCCESS -> "FISHING_SUCCESS"
            FISHING_FAIL -> "FISHING_FAIL"
            else -> super.getCmdName(cmd)
        }
    }

    override fun onEnter() {
        addCmd(SKEL_FISHERMAN, 0)
        addCmd(1002, 0)
        // With flag 1 the actor is placed at node 18 at once; otherwise command 1 walks it via
        // nodes 3 and 18.
        if (testFlag(1)) {
            val entries = getRouteGraph().getNode(18).getPosition()
            worldActor.worldX = (entries.getCoords()[0])
            worldActor.worldZ = (entries.getCoords()[1])
        } else {
            addCmd(18)
            addCmd(501)
            addCmd(1, 3)
            addCmd(1, 18)
        }
        addCmd(START_FISHING, 0)
        super.onEnter()
    }

    override fun updateFrame(time: Long) {
        super.updateFrame(time)
        val dt = time / 1000f

        when (state) {
            // These states only advance track 0.
            FISHING_IDLE, START_FISHING, FISHING_IDLE_SLEEP, FISHING_FAIL -> advanceAnimation(0, dt)
            STOP_FISHING -> advanceAnimation(0, dt) {
                setFacingDirection(1)
            }

            FISHING_SUCCESS -> {
                // the gold fish glows, first on the line, then in the bucket
                if (fishName == FISH_ITEMS.last()) {
                    // 293/30 ≈ 9.77 seconds of track time: before it, the fish shows on the line,
                    // and after it, in the bucket.
                    val playLength = 293
                    val duration = playLength / 30f
                    val entry = checkNotNull(trackEntries[0])
                    val popupAlpha = Easing.ease(elapsed, 60f, 0.5f)
                    val weatherCt = ColorTransformUtil.copy(requireSpineObject().requestColorTransform())

                    landscape.getLight().applyTo(weatherCt, worldActor.distanceMeters, "light")

                    // popupEnd is the lit transform with its alpha scaled by popupAlpha; on the
                    // line the glare gets 75% of it.
                    val popupEnd = ColorTransformUtil.multiply(weatherCt, Vector4(1f, 1f, 1f, popupAlpha))
                    val trackTime = entry.trackTime

                    if (trackTime < duration) {
                        val blinkA = ColorTransformUtil.multiply(popupEnd, Vector4(1f, 1f, 1f, 0.75f))
                        requireSpineObject().setSlotColorTransform("fish", popupEnd, true)
                        requireSpineObject().setSlotColorTransform("glare", blinkA, true)
                        // The bucket slots stay reset until the fish reaches the bucket.
                        requireSpineObject().setSlotColorTransform("glare_in_bucket", ColorTransformUtil.create(0f))
                        requireSpineObject().setSlotColorTransform("fish_in_bucket", ColorTransformUtil.create(-1f))
                    } else {
                        // The bucket glare alpha is 0.75 times fallOff of the track time between
                        // duration and the track's full length, and the line slots are reset.
                        val slowdownT = MathUtil.fallOff(trackTime, entry.trackDuration, duration)

                        val a = slowdownT * 0.75f
                        val hideStartA = ColorTransformUtil.multiply(popupEnd, Vector4(1f, 1f, 1f, a))

                        requireSpineObject().setSlotColorTransform("fish_in_bucket", popupEnd, true)
                        requireSpineObject().setSlotColorTransform("glare", ColorTransformUtil.create(0f))
                        requireSpineObject().setSlotColorTransform("glare_in_bucket", hideStartA, true)
                        setFishAlpha(-1f)
                    }

                    // The tint pulses between 192/30 = 6.4 s and 449/30 ≈ 14.97 s of track time.
                    val waveK = MathUtil.pulse(192 / 30f, 449 / 30f, trackTime)
                    val ct = requireSpineObject().requestColorTransform()
                    val mul = 0.5f

                    // With popupAlpha and waveK both 1, the weight is 0.5, which adds 0.5, 0.45
                    // and 0.15 to the first three channels.
                    val waveA = Vector4(1f, 0.9f, 0.3f, popupAlpha * waveK * mul)
                    landscape.getLight().applyTo(ct, worldActor.distanceMeters, "ground")

                    // golden tint on the whole skeleton
                    ct[0] += waveA.getValues()[0] * waveA.getValues()[3]
                    ct[1] += waveA.getValues()[1] * waveA.getValues()[3]
                    ct[2] += waveA.getValues()[2] * waveA.getValues()[3]
                    // Applied after ground light and tint, so both reach the whole skeleton.
                    requireSpineObject().applyColorTransform()
                } else {
                    // Any other fish keeps both glares and the bucket fish reset.
                    requireSpineObject().setSlotColorTransform("glare", ColorTransformUtil.create(0f), true)
                    requireSpineObject().setSlotColorTransform("glare_in_bucket", ColorTransformUtil.create(0f))
                    requireSpineObject().setSlotColorTransform("fish_in_bucket", ColorTransformUtil.create(-1f))
                }
                advanceAnimation(0, dt)
            }
        }
    }

    companion object {
        private const val SKEL_FISHERMAN = 2000
        private const val START_FISHING = 2001
        private const val STOP_FISHING = 2002
        private const val FISHING_IDLE = 2003
        private const val FISHING_IDLE_SLEEP = 2004
        private const val FISHING_SUCCESS = 2005
        private const val FISHING_FAIL = 2006
        private val GARBAGE_SLOTS = listOf<String>("garbage", "garbage2")
        private val DRINK_ITEMS = listOf<String>("banka", "boot", "cola")
        /**
         * Order matters: the last entry is the gold fish that gets the glow.
         */
        private val FISH_ITEMS = listOf<String>("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
