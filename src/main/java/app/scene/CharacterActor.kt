/*
 * Drives a Spine-skeleton character on top of WalkingActor: the body animation runs on track 0,
 * hand pose clips on tracks 1 and 2, and head clips on tracks 3 and 4. Each body change that goes
 * through playAnimation picks matching hand clips through handAnimationFor and, depending on
 * headVariation, restarts a random head or hand chain. doTick advances the custom states 500 to
 * 502 (home in, home out, turn) and aims the head at a target. handFlags and handState are shared
 * by attachItemToHand, detachItem, onChangeDirection and handAnimationFor. While isFlipping is
 * set, getTransitionMix forces instant cuts.
 */
package app.scene

import app.actor.SpineActor
import app.animation.HandAnimations
import app.mood.MoodAnimations
import app.text.TextUtil
import app.core.DebugFlags
import util.DirectionUtil
import math.MathUtil
import math.Vector2
import math.Vector3
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/**
 * The Int id is passed to the base as UInt, so a negative value wraps around.
 */
abstract class CharacterActor(id: String, actor: SpineActor, i: Int) : WalkingActor(id, actor, i.toUInt()) {
    /**
     * Selects the hand clip family in handAnimationFor: 0 gives left or right carry, 2 gives a
     * single centred carry on hand 0, and other values give lowered hands. attachItemToHand sets
     * it, and onChangeDirection skips mirroring when it is 2 or 3.
     */
    private var handState = 0
    @get:JvmName("directionLockedValue") @set:JvmName("directionLockedValue")
    protected var directionLocked = false
    /**
     * Holds the slot of the latest attachItem call, or the value given through setHandSlotAndBone.
     * detachItem clears this slot, and attachItemToHand uses it for state 3.
     */
    private var handSlot: String? = null
    /**
     * Read only by attachItemToHand in state 3; a null value there throws.
     */
    private var handBone: String? = null
    @get:JvmName("maxTrackTimeValue") @set:JvmName("maxTrackTimeValue")
    protected var maxTrackTime = 1f
    /**
     * In state 501, the track time after which doTick drops the actor behind the horizon.
     */
    private var animTimeOffset = 1f
    /**
     * State 501 ends once the track time is within this margin of the clip's duration, even if the
     * clip has not completed.
     */
    private var completionMargin = 0.1f
    /**
     * Index 0 is the left hand and index 1 the right. A set flag means the hand holds an item and
     * gets a hand clip on track index + 1.
     */
    private val handFlags: Array<Boolean> = arrayOf(false, false)
    /**
     * Read by playAnimation when the body clip changes, and by doTick on every tick, to choose how
     * tracks 3 and 4 are driven.
     */
    private var headVariation = HeadVariation.RANDOM
    /** An extension, so that a scene's own private `spine` (another skeleton) does not clash with it. */
    protected val CharacterActor.spine: SpineObject get() = spineObject
    protected val characterSpine: SpineObject get() = spineObject
    /**
     * Both delegated properties read and write the private fields, so setting them is the same as
     * calling setCompletionMargin or setAnimTimeOffset.
     */
    protected var motionCompletionMargin by this::completionMargin
    protected var homeOutTimeOffset by this::animTimeOffset
    /** An extension too, so that a scene's own private `animationNames` (its clips) does not clash with it. */
    protected val CharacterActor.animationNames: Array<String> get() = trackAnimNames
    /**
     * Both self-restarting chains (head and hand) stop at this check once the skeleton stops
     * playing; without it their completion callbacks would keep queuing clips.
     */
    private val animationsEnabled: Boolean get() = spineObject.isPlaying

    /**
     * Blend time for head animations and for the hand animation set
     */
    private var defaultBlend = 0.3f
    /**
     * Counts down by doTick's deltaTime in aimHeadAtTarget; once it reaches zero, target aiming
     * gives way to random head motion.
     */
    private var countdown = 0
    /**
     * Set only while onChangeDirection replays mirrored hand clips, so that getTransitionMix
     * returns 0 and the new side shows without a blend.
     */
    private var isFlipping = false

    /**
     * Starts walking at once, with speed taken from the animation rather than from the fixed
     * value.
     */
    init {
        speed = 10f
        speedMode = WalkingActor.SpeedMode.BY_ANIMATION
        startWalking()
    }

    /**
     * Slowly translate characters close to each other away
     */
    @get:JvmName("neighborsValue")
    protected val neighbors = ArrayList<SpineActor>()

    /**
     * Names such as side-to-side transitions are not looped but played in reverse when hand clips
     * are mirrored.
     */
    private fun isMirrored(s: String): Boolean {
        return s.contains("left_to_right") || s.contains("right_to_left")
    }

    /**
     * Called by state 500 once the actor faces direction 1, either directly or after the flip
     * animation ends.
     */
    abstract fun onHomeIn(instant: Boolean = false)

    /**
     * Plays a random head_left or head_right animation on track 3 and repeats it when complete.
     */
    private fun updateHeadAnimation(updateCountdown: Boolean) {
        // Also reached from the completion callback, so this check is what ends the chain.
        if (!animationsEnabled) return

        // The head folder follows the body clip on track 0; body clips without a known folder use
        // the head2/0 set.
        val wAnim = animationNames[0]

        /**
         * Add head switch animation
         */
        val trackPrefix = headTrackPrefix(wAnim) ?: "tracks/head2/0/"
        val runName = trackPrefix + listOf("head_left", "head_right").random()

        // Whatever held track 3 is faded to empty first, then the head clip is queued behind it.
        // The keepPrevFrame argument is the negation of updateCountdown.
        if (spine.state.hasAnimation(runName)) {
            val nameToClear = animationNames[3].substringAfterLast('/')
            spine.state.addEmptyAnimation(3, 0.08f, headBlendTime(nameToClear))
            val head = super.playAnimation(3, runName, false, !updateCountdown, false, headBlendTime("head")) ?: return
            // Each completed head clip picks a new random side, so the head keeps moving until the
            // skeleton stops or the track is replaced.
            head.runOnComplete {
                updateHeadAnimation(false)
            }
        } else {
            // A missing clip is reported only for folders other than the fallback; a missing
            // fallback clip just clears track 3.
            if (trackPrefix != "tracks/head2/0/" && !spine.state.hasAnimation(runName)) {
                severe("=== ${worldActor.name}: Head animation not found: $runName")
            }
            super.stopTrack(3, 0.08f)
        }
        // Track 4 carries the target-aimed head, so it is faded out to keep the random head from
        // mixing with it.
        super.stopTrack(4, 0.08f)

    }

    /**
     * Chains animations of the hand set on track 3 in random order, restarting itself on completion.
     */
    private fun updateHandAnimation() {
        if (!animationsEnabled) return

        // Index 1 is the forward pose that every move passes through; indices 0, 2 and 3 are the
        // aims.
        val handAnims = MoodAnimations.getHandAnimations()
        val fwdName = handAnims[1]
        // Picks among indices 0, 2 and 3 with equal chance.
        val r = randomSource.nextInt(3)
        val aimName = when (r) {
            0 -> handAnims[0]
            1 -> handAnims[2]
            else -> handAnims[3]
        }

        // Walks back from the current aim to forward: from index 0 directly, from 2 by playing 2
        // reversed, and from 3 by reversing 3 and then 2, each queued at zero mix.
        val currProdName = this.animationNames[3]
        if (currProdName == handAnims[0]) {
            super.playAnimation(3, fwdName, false, true, false, headBlendTime(currProdName))
        } else if (currProdName == handAnims[2]) {
            super.playAnimation(3, currProdName, false, true, true, headBlendTime(currProdName))
            super.playAnimation(3, fwdName, false, true, false, 0f)
        } else if (currProdName == handAnims[3]) {
            super.playAnimation(3, currProdName, false, true, true, headBlendTime(currProdName))
            super.playAnimation(3, handAnims[2], false, true, true, 0f)
            super.playAnimation(3, fwdName, false, true, false, 0f)
        }

        // Index 3 is reached through index 2, mirroring the way back above; the entry of the last
        // queued clip is kept.
        var entry = when (aimName) {
            handAnims[0] -> {
                super.playAnimation(3, aimName, false, true, false, headBlendTime(fwdName))
            }

            handAnims[2] -> {
                super.playAnimation(3, aimName, false, true, false, headBlendTime(fwdName))
            }

            handAnims[3] -> {
                super.playAnimation(3, handAnims[2], false, true, false, headBlendTime(fwdName))
                super.playAnimation(3, aimName, false, true, false, 0f)
            }

            else -> {
                null
            }
        }

        // With no entry to hang the restart on, the chain cannot continue, so the method throws
        // instead.
        if (entry == null) {
            throw IllegalStateException("Required value was null.")
        }

        // Each finished aim starts a new walk back to forward and a new random aim.
        entry.runOnComplete {
            updateHandAnimation()
        }

        super.stopTrack(4, 0.08f)
    }

    /**
     * delta is doTick's deltaTime truncated to Int.
     */
    private fun aimHeadAtTarget(delta: Int) {
        countdown -= delta
        // setHeadVariation with defaults switches to RANDOM, clears the target and sets the
        // countdown to Int.MAX_VALUE, so the return below stops aiming from then on.
        if (countdown <= 0) {
            // reload animation once in a while
            setHeadVariation(HeadVariation.RANDOM)
            updateHeadAnimation(true)

        }
        val target = targetActor ?: return

        val wAnim = animationNames[0]
        val trackPrefix = headTrackPrefix(wAnim) ?: "tracks/head2/0/"

        // parse wAnim to get angle
        var angle = getDirectionAngle(this.animationNames[0])
        // A zero body angle is replaced by 30 degrees as the neutral head direction.
        if (abs(angle) < 0.000001f) {
            angle = 30
        }


        // The reference point sits 50 units above the actor's position in image space, while the
        // target is taken at its ground x and z.
        var direction = toImageSpace2(worldPos + Vector2(0f, 50f))
        var v = toImageSpace2(Vector2(target.worldX, target.worldZ))
        var simpleVector = (v - direction).normalize()
        // Flipping x by the facing sign measures the angle in the actor's own frame, so left and
        // right mean the same on both facings.
        simpleVector.values[0] *= DirectionUtil.directionSign(this.facingDirection)

        // Converts radians to degrees.
        var directionAngle = atan2(simpleVector.values[1], simpleVector.values[0]) * 57.29578f
        // Example: a target at 75° with a body angle of 30° gives alpha 1 and full head_left; a
        // target at 10° gives -0.444 and head_right at weight 0.444.
        var alpha = (directionAngle - angle) / 45f
        alpha = min(max(alpha, -1f), 1f)
        // select animation left or right
        val whichDirection = if (alpha > 0f) 0 else 1
        val headDirection = listOf("head_left", "head_right")[whichDirection]

        val headRunName = trackPrefix + headDirection
        // The clip is restarted only when the side changes; otherwise just its weight is updated.
        if (animationNames[4] != headRunName) {
            super.playAnimation(4, headRunName, false, false, false, 0f)
        }
        val entry = trackEntries[4]
        entry?.setAlpha(abs(alpha))

    }

    /**
     * default: updateCountdown = Int.MAX_VALUE
     */
    fun setHeadVariation(type: HeadVariation, target: Actor? = null, updateCountdown: Int = Int.MAX_VALUE) {
        // Only a caller-given countdown makes TARGET expire; the default Int.MAX_VALUE keeps it
        // going in practice.
        headVariation = type
        targetActor = target
        countdown = updateCountdown
    }

    /**
     * Returns a random 1 to 2 seconds whatever clip is named; subclasses may override it per clip.
     */
    protected open fun headBlendTime(headAnim: String) = MathUtil.randomBetween(1f, 2f)

    /**
     * Gives the hand clip for hand trackIndex (0 left, 1 right) under a body clip; an empty string
     * tells playAnimation to stop that hand's track.
     */
    private fun handAnimationFor(baseAnimName: String, trackIndex: Int): String {
        val handIndex = if (trackIndex == 0) 0 else 1
        if (!handFlags[handIndex]) return ""
        val prefix = handTrackPrefix(baseAnimName)

        // In state 2 only hand 0 gets a clip, the centred carry; hand 1 gets an empty string and
        // returns empty below.
        val handAnimBase = when (handState) {
            0 -> if (trackIndex == 0) "hand_carry_left" else "hand_carry_right"
            2 -> if (trackIndex == 0) "hand_carry" else ""
            else -> if (trackIndex == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        // Rotation clips use side-to-side transition names instead of the plain carry names.
        val handTransAnimBase = when (handState) {
            0 -> if (trackIndex == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            2 -> if (trackIndex == 0) "hand_carry" else ""
            else -> if (trackIndex == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        if (handAnimBase.isEmpty() && handTransAnimBase.isEmpty()) return ""

        // Example: body "rotation/45" with handState 0 on hand 0 gives
        // "tracks/hand/rotation_45/hand_carry_left_to_right".
        val base = if (baseAnimName == "bench/bench_sit") {
            "tracks/hand/0/$handAnimBase"
        } else if (baseAnimName == "home_in/default") {
            "tracks/hand/home_in/$handAnimBase"
        } else if (baseAnimName == "home_out/default") {
            "tracks/hand/home_out/$handAnimBase"
        } else if (baseAnimName == MoodAnimations.getHomeInAnimations()[0]) {
            "tracks/hand/home_in_scene/$handAnimBase"
        } else if (baseAnimName == MoodAnimations.getHomeInAnimations()[1] ||
            baseAnimName == MoodAnimations.getHomeInAnimations()[2]
        ) {
            "tracks/hand/home_in_direct/$handAnimBase"
        } else if (baseAnimName == MoodAnimations.getHomeOutAnimations()[0] ||
            baseAnimName == MoodAnimations.getHomeOutAnimations()[1] ||
            baseAnimName == MoodAnimations.getHomeOutAnimations()[2]
        ) {
            "tracks/hand/0/$handAnimBase"
        } else if (baseAnimName == HandAnimations.getHandAnimations()[1]) {
            // This body clip always gets the right-hand carry from the home_out folder, whatever
            // the hand or state.
            val animName = "tracks/hand/home_out/hand_carry_right"
            animName
        } else if (baseAnimName == "rotation/0") {
            "tracks/hand/rotation/${handTransAnimBase}"
        } else if (baseAnimName == "rotation/45") {
            "tracks/hand/rotation_45/${handTransAnimBase}"
        } else if (baseAnimName == "rotation/from_45") {
            "tracks/hand/rotation_from_45/${handTransAnimBase}"
        } else {
            // Example: "walk/45" with lowered hands on hand 1 gives
            // "tracks/hand/45/hand_lowered_right"; body clips with no prefix give an empty string.
            prefix?.let { it + handAnimBase }
        }
        return base ?: ""
    }

    /**
     * Head tracks run only outside rotation and transition clips; elsewhere tracks 3 and 4 are
     * faded out by playAnimation and doTick.
     */
    protected open fun shouldTrackHead(baseAnim: String) =
        !baseAnim.startsWith("rotation/") && !isTransitionAnim(baseAnim)

    /**
     * Also used by playAnimation as a motion-family key, so a change of prefix between body clips
     * triggers a head reload.
     */
    private fun handTrackPrefix(baseAnimName: String): String? = when {
        baseAnimName == MoodAnimations.getHomeInAnimations()[0] -> "tracks/hand/home_in_scene/"
        baseAnimName == MoodAnimations.getHomeInAnimations()[1] -> "tracks/hand/home_in_direct/"
        baseAnimName == "rotation/0" -> "tracks/hand/rotation/"
        baseAnimName == "rotation/45" -> "tracks/hand/rotation_45/"
        baseAnimName == "rotation/from_45" -> "tracks/hand/rotation_from_45/"
        baseAnimName.startsWith("walk/") -> {
            val vecType = baseAnimName.substringAfter("walk/")
            "tracks/hand/${vecType}/"
        }

        else -> null
    }

    /**
     * Body clips not listed give null, and callers fall back to the head2/0 folder.
     */
    private fun headTrackPrefix(baseAnimName: String): String? = when {
        baseAnimName == MoodAnimations.getHomeInAnimations()[0] -> "tracks/head2/0/"
        baseAnimName == MoodAnimations.getHomeInAnimations()[1] -> "tracks/head2/0/"
        baseAnimName == "walk/0" -> "tracks/head2/0/"
        baseAnimName == "walk/0_to_45" -> "tracks/head2/45/"
        baseAnimName == "walk/90_to_90" -> "tracks/head2/45/"
        baseAnimName == "walk/45" -> "tracks/head2/45/"
        baseAnimName == "walk/45_to_90" -> "tracks/head2/90/"
        baseAnimName == "walk/90" -> "tracks/head2/90/"
        baseAnimName == "walk/from_45" -> "tracks/head2/from_45/"
        baseAnimName == "walk/from_90" -> "tracks/head2/from_90/"
        else -> null
    }

    /**
     * States below 500 belong to the base class. 500 walks home in, 501 places the actor and plays
     * the home-out clips, and 502 turns before going back to state 3.
     */
    override fun setState(state: Int, param: Int) {
        if (state < 500) {
            super.setState(state, param)
            return
        }
        setCurrentState(state)
        setStateParam(param)
        // Entering a custom state (500 and up) drops the track pairs an earlier state kept in
        // step.
        trackSyncPairs.clear()
        when (state2) {
            500 -> {
                // Home in needs facing 1; if a turn is needed, onHomeIn runs only after the flip
                // clip finishes.
                if (facingDirection != 1) {
                    facingDirection = 1
                    startWalking()
                    flipTo(true, "walk/0") {
                        stopMovement()
                        onHomeIn()
                    }
                } else {
                    onHomeIn()
                }
            }

            501 -> {
                this.facingDirection = 2
                stopMovement()
                // The actor is put at node 2's x and 3 units past the horizon in depth, then
                // shown.
                val pos = routeGraph.getNode(2).position
                worldActor.worldX = pos.values[0]
                worldActor.worldY = 0f
                worldActor.worldZ = HomeLandscape.horizon + 3f

                worldActor.visible = true
                // stateParam 1 selects the variant played when coming from the scene.
                val animation = getHomeAnimations(stateParam == 1)
                playAnimation(0, animation.first, false, false)

                // The main scene runs its own transition and then idles alongside the actor's clip
                // on track 0.
                worldModel.getMainScene().transition(animation.second, playbackSpeed)
                worldModel.getMainScene().playAnimation("idle", playbackSpeed, true)

            }

            502 -> {
                worldActor.visible = true
                // param 1 turns to facing 2; any other value turns to facing 1.
                val turnTo = if (param == 1) 2 else 1

                if (facingDirection != turnTo) {
                    facingDirection = turnTo
                    startWalking()
                    flipTo(true, "walk/0") {
                        stopMovement()
                        // After the turn, the return to state 3 is deferred to the landscape's
                        // thread, outside the animation's completion callback.
                        landscapeView.landscape.threadController.post {
                            super.setState(3, 0)
                        }
                    }
                } else {
                    // Already facing the right way: state 3 is entered at once, inside this call.
                    super.setState(3, 0)
                }
            }
        }
    }


    override fun onChangeDirection(swapAnimations: Boolean) {
        // Centred or custom-slot items (handState 2 or 3) have no side, so nothing is mirrored.
        if (handState == 2 || handState == 3) return
        if (this.directionLocked) return

        if (DebugFlags.IS_ENABLED && isDebug) {
            p("===${worldActor.name}.onChangeDirection(swapAnimations=$swapAnimations)")
        }

        // Only items whose slot and bone are both object_l or both object_r move to the other
        // hand; others stay where they are.
        for ((_, value) in attachments) {
            val attachment = value
            val prevSlot = attachment.slot
            var slot = attachment.slot
            if (attachment.slot == "object_l" && attachment.bone == "object_l") {
                slot = "object_r"
            } else if (attachment.slot == "object_r" && attachment.bone == "object_r") {
                slot = "object_l"
            } else {
                continue
            }
            attachment.setSlot(slot)
            attachment.setBone(slot)
            if (DebugFlags.IS_ENABLED && isDebug) {
                p("===${worldActor.name}.attachItemToHand(slot=" + attachment.slot + " bone=" + attachment.bone + " angle=" + attachment.angBias + ")")
            }
            // Entries with no skeleton only have their slot and bone renamed; entries with one are
            // also moved in the skeleton with the same settings.
            if (attachment.obj != null) {
                spine.removeSkeletonFromSlot(prevSlot)
                spine.attachSkeletonToSlot(
                    attachment.slot,
                    attachment.bone,
                    attachment.mass,
                    attachment.scale,
                    attachment.angBias,
                    attachment.sx,
                    attachment.sy,
                    attachment.x,
                    attachment.y,
                    attachment.mixDuration,
                    attachment.isDiscardSlot,
                    attachment.obj!!
                )
            }
        }
        // Track 2 (right hand) becomes index 0 and track 1 (left hand) becomes index 1, so after
        // the flags swap each hand plays the mirrored clip of the other hand.
        if (swapAnimations) {
            // mirror hand animation names for the new direction
            val swapNames =
                arrayOf(
                    animationNames[2],
                    animationNames[1]
                )
            run {
                var i = 0
                var j = 0
                while (i < swapNames.size) {
                    val name: String = swapNames.get(i)
                    swapNames[j] = TextUtil.mirrorSide(name)
                    i++
                    j++
                }
            }
            isFlipping = true
            // clear tracks with hands
            for (i in 0..1) {
                if (this.handFlags[i]) {
                    stopTrack(i + 1, 0f)
                }
            }
            var b: Boolean = handFlags[1]
            handFlags[1] = handFlags[0]
            handFlags[0] = b
            // Transition clips play once in reverse; every other hand clip loops.
            for (i in 0..1) {
                if (this.handFlags[i]) {
                    val anim = swapNames[i]
                    val isMirror = isMirrored(anim)
                    playAnimation(i + 1, anim, !isMirror, false, isMirror)
                }
            }
            isFlipping = false
        }
    }

    /**
     * Puts the item [name] in hand [hand] (0 left, 1 right), or at the centre with [mode] 2: its
     * own skeleton [obj], or the one of that name once loaded; [offset] moves it in the slot.
     */
    fun attachItem(hand: Int, mode: Int, name: String, obj: SpineObject?, mixDuration: Float, scale: Float, offset: Vector2 = Vector2(0f)) {
        // mode 2 always uses the centre slot whatever the hand; hand 0 is left and any other value
        // is right. handState is not changed here.
        val slot = if (mode == 2) "center_obj" else if (hand == 0) "object_l" else "object_r"
        handSlot = slot
        handFlags[if (hand == 0) 0 else 1] = true
        attachments[name] = Attachment(slot, slot, 0f, scale, 0f, 1f, 1f, offset.x, offset.y, mixDuration, false, obj)
        // Without a skeleton, only the record is kept until one is given.
        if (obj != null) spine.attachSkeletonToSlot(slot, slot, 0f, scale, 0f, 1f, 1f, offset.x, offset.y, mixDuration, false, obj)
    }

    /** Plays [animation] on the item [itemName] the actor holds, at [timeScale]. */
    protected fun startAnimation(itemName: String, animation: String, timeScale: Float) {
        // Does nothing unless the item has a skeleton that has finished loading.
        val obj = attachments[itemName]?.obj?.takeIf { it.isLoaded() } ?: return
        obj.setAnimation(0, animation, false).setTimeScale(timeScale)
    }

    protected fun playSpineAnimation(itemName: String, animation: String, timeScale: Float) = startAnimation(itemName, animation, timeScale)

    protected fun playItemAnimation(itemName: String, animation: String, timeScale: Float) = startAnimation(itemName, animation, timeScale)

    @JvmName("getAnimationNamesFn") protected fun getAnimationNames(): Array<String> = trackAnimNames

    /** He holds an item in hand. */
    protected fun isBusy(): Boolean = hasHandItem()

    protected fun addAttachment(hand: Int, mode: Int, name: String, obj: SpineObject?, mixDuration: Float, scale: Float, offset: Vector2 = Vector2(0f)) =
        attachItem(hand, mode, name, obj, mixDuration, scale, offset)

    /** Plays [animation] once on [trackIndex] of the actor. */
    protected fun startAnimation(trackIndex: Int, animation: String) {
        playAnimation(trackIndex, animation, false)
    }

    /**
     * Clears the three fixed item slots and the last recorded slot whatever itemName was, and
     * drops both hand flags; handState keeps its value.
     */
    fun detachItem(itemName: String) {
        handSlot?.let { spine.removeSkeletonFromSlot(it) }
        spine.removeSkeletonFromSlot("object_l")
        spine.removeSkeletonFromSlot("object_r")
        spine.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        handFlags[1] = false
        handFlags[0] = false
    }

    /**
     * Body changes on track 0 also rebuild the hand tracks 1 and 2 and may restart the head chain;
     * other tracks pass straight to the base.
     */
    override fun playAnimation(
        track: Int,
        animName: String,
        loop: Boolean,
        keepPrevFrame: Boolean,
        reverse: Boolean,
        transitionTime: Float
    ): SpineTrackEntry? {
        // Read before the base call replaces it, so the hand prefixes of the old and new body
        // clips can be compared.
        val prevAnimName = this.animationNames[track]
        val entry = super.playAnimation(
            track,
            animName,
            loop,
            keepPrevFrame,
            reverse,
            transitionTime
        )
        if (track == 0) {
            // Move animation. Play footsteps on step events.
            val playSteps = entry != null && animName.startsWith(moveType + "/")
            val delayedHands = ArrayList<Pair<Int, String>>()
            for (i in 0..1) {
                var handAnim = handAnimationFor(animName, i)

                if (entry != null && handAnim != "") {
                    // With keepPrevFrame the hand clips wait for the body entry's type-0 event, so
                    // they start together with the new body clip.
                    if (keepPrevFrame) {
                        // delay add animation
                        delayedHands.add(Pair(i, handAnim))
                    } else {
                        super.playAnimation(i + 1, handAnim, loop, false, reverse, transitionTime)
                    }
                } else {
                    // A hand with no item or no clip, or a missing body entry, has its track faded
                    // out over 0.2 seconds.
                    stopTrack(i + 1, 0.2f)
                }
            }
            // One listener serves both the footsteps and the delayed hand tracks.
            @Suppress("NestedLambdaShadowedImplicitParameter")
            if (entry != null && (playSteps || delayedHands.isNotEmpty())) {
                entry.setListener { _, type, _, event ->
                    if (playSteps && type == 5 && event == "step") {
                        // Picks one of footsteps1.ogg to footsteps7.ogg at random.
                        playSound(createSound("footsteps" + (randomSource.nextInt(7) + 1) + ".ogg"))
                    }
                    if (type == 0) {
                        for ((hand, handAnim) in delayedHands) {
                            super.playAnimation(hand + 1, handAnim, loop, false, reverse, transitionTime)
                        }
                    }
                }
            }
            if (entry != null && shouldTrackHead(animName)) {
                val prevPrefix = handTrackPrefix(prevAnimName)
                val runAnimPrefix = handTrackPrefix(animName)
                // Reloads the head only when track 3 is empty or the motion family changes; walk/0
                // to walk/45 reloads, but walk/45 to walk/45 does not.
                if (animationNames[3].length == 0 || ((prevPrefix != null) && (runAnimPrefix != null) && (runAnimPrefix != prevPrefix)))
                    when (headVariation) {
                        HeadVariation.NONE,
                        HeadVariation.TARGET -> {
                            // nothing. handled in [onUpdate]
                        }

                        HeadVariation.RANDOM -> {
                            // load random head animation for current state (side, facing direction)
                            updateHeadAnimation(true)
                        }

                        HeadVariation.RANDOM_FORWARD -> {
                            updateHandAnimation()
                        }
                    }
            } else {
                stopTrack(3, 0.08f)
                stopTrack(4, 0.08f)
            }
        }

        return entry
    }

    /**
     * Pushes apart pairs within 1 unit of depth and closer than 40 in x. Example: a gap of 30 with
     * deltaTime 1 gives overlap 10 and a shift of 10 × (1 − e^−0.5) × 0.5 ≈ 1.97 each way, leaving
     * a gap of about 33.9.
     */
    protected fun separateNeighbors(deltaTime: Float) {
        for (actor in neighbors) {
            if (abs(worldActor.worldZ - actor.worldZ) > 1f) continue
            val deltaX = actor.worldX - worldActor.worldX
            val minDistance = 40f
            val overlap = minDistance - abs(deltaX)
            if (overlap > 0.000001f) {
                // Actors at exactly the same x have sign 0 and are not moved.
                val shift = overlap * (1f - exp(-deltaTime * 0.5f)) * (sign(deltaX) * 0.5f)
                worldActor.worldX = worldActor.worldX - shift
                actor.worldX = actor.worldX + shift
            }
        }
    }

    /**
     * The checks run in order and the first match wins; anything unmatched uses the base mix.
     */
    override fun getTransitionMix(prevName: String, nextName: String): Float {
        if (isFlipping) return 0f
        // Fading a carry hand clip to or from an empty track is instant.
        if ((prevName.startsWith("tracks/hand/") || nextName.startsWith("tracks/hand/")) && (prevName.isEmpty() || nextName.isEmpty())) {
            if ((prevName + nextName).contains("hand_carry")) {
                return 0f
            }
        }

        if (prevName.startsWith("rotation_walk/") && prevName.contains("_to_") ||
            nextName.startsWith("rotation_walk/") && nextName.contains("_to_")
        ) {
            return 0.1f
        }

        if (prevName == "rotation/0" && !nextName.startsWith("rotation/")) {
            // exit from rotation/0. Keep some duration
            return 0.3f
        }

        if (nextName.startsWith("home_in/")) {
            return 0.3f
        }

        // Swapping carry sides cuts at once, matching the instant flip in onChangeDirection.
        if (prevName.contains("/hand_carry_right") && nextName.contains("/hand_carry_left") ||
            prevName.contains("/hand_carry_left") && nextName.contains("/hand_carry_right")
        ) {
            return 0f
        }

        if (nextName.contains("/hand_carry") || nextName.contains("/hand_lowered")) {
            return 0.3f
        }

        if (nextName.contains("home_out/") || nextName == "home_out") {
            // HOME in/out. Fast transition
            return 0f
        }

        if (nextName.endsWith("/head") || nextName.endsWith("/head_left") || nextName.endsWith("/head_right")) {
            return defaultBlend
        }

        // Index 3 of the hand set cuts in; the other clips of the set use defaultBlend.
        if (nextName in MoodAnimations.getHandAnimations()) {
            return if (nextName == MoodAnimations.getHandAnimations()[3]) 0f else defaultBlend
        }

        val mix = super.getTransitionMix(prevName, nextName)
        return mix
    }

    abstract fun getHomeAnimations(fromScene: Boolean): Pair<String, String>

    abstract fun getHomeInAnimation(type: Int = 0): Pair<String, String>

    protected fun onDirectionChanged(swapAnimations: Boolean) = onChangeDirection(swapAnimations)

    protected fun setDirectionLocked(flag: Boolean) {
        this.directionLocked = flag
    }

    /**
     * Resets the colour transform to identity and recomputes it from the actor's distance in
     * metres before applying it to the skeleton.
     */
    fun resetColorTransform() {
        val transform = spineObject.requestColorTransform()
        transform.identity()
        landscapeView.context.computeColorTransform(transform, spineActor.getDistanceMeters())
        spine.applyColorTransform()
    }

    override fun doFinish() {
        super.doFinish()
        resetColorTransform()
        // Drops any head target so a finished actor holds no reference to it.
        targetActor = null
    }

    override fun getCmdName(cmd: Int): String {
        val result = when (cmd) {
            500 -> "HOME_IN"
            501 -> "HOME_OUT"
            502 -> "TURN"
            else -> super.getCmdName(cmd)
        }
        return result
    }

    override fun onActorStart() {
        // With flag 1 the actor stays where it is and is visible; otherwise it waits hidden at
        // route node 2, whose second coordinate is used as depth.
        if (testFlag(1)) {
            worldActor.visible = true
        } else {
            val node = routeGraph.findNode(2)
            if (node != null) {
                worldActor.worldX = node.position.values[0]
                // Z - depth, Y - elevation
                worldActor.worldZ = node.position.values[1] + 2f
            }
            worldActor.visible = false
        }

        super.onActorStart()
    }

    override fun doTick(deltaTime: Long) {
        super.doTick(deltaTime)
        when (state2) {
            500 -> {
                // A missing body entry ends the state at once.
                val entry = trackEntries[0]
                if (entry == null) {
                    setState(3)
                } else {
                    var time = 0f
                    @Suppress("NestedLambdaShadowedImplicitParameter")
                    if (entry.animationName in MoodAnimations.getHomeInAnimations() + getHomeInAnimation().first) {
                        // Time counts only while a home-in clip plays; otherwise it stays 0, so
                        // the actor does not move and its velocity is kept.
                        time = entry.trackTime
                    }
                    if (time <= maxTrackTime) {
                        val roomPos = routeGraph.getNode(2).position
                        val f1 = worldActor.worldX
                        // Each tick moves the actor the fraction time of the remaining gap.
                        // Example: x 0, node x 100, time 0.25 gives x 25.
                        worldActor.worldX = f1 + (roomPos.values[0] - f1) * time
                        val f2 = worldActor.worldZ
                        worldActor.worldZ = f2 + (roomPos.values[1] - f2) * time
                        val vel = velocity
                        // The velocity fades from full at time 0 to zero at time 1, clamped to
                        // the range 0..1.
                        var f = min(max(1 - time, 0f), 1f)
                        velocity = Vector3(vel.data[0] * f, vel.data[1] * f, vel.data[2] * f)
                    } else {
                        worldActor.worldZ = HomeLandscape.horizon + 3f
                    }

                    if (entry.isComplete) {
                        setState(3)
                    }
                }
            }

            501 -> {
                val entry = trackEntries[0]
                if (entry == null) {
                    setState(3)
                } else {
                    // Once past animTimeOffset the actor is placed behind the horizon, hidden from
                    // view.
                    if (entry.trackTime > animTimeOffset) {
                        worldActor.worldZ = HomeLandscape.horizon - 5f
                    }
                    // Example: with a 2-second clip and a margin of 0.1, the state ends once track
                    // time passes 1.9.
                    if (entry.isComplete || entry.trackTime > entry.trackDuration - completionMargin) {
                        worldActor.worldZ = HomeLandscape.horizon - 5f
                        // stateParam 1 also turns the actor to facing 1 and stops it before going
                        // back to state 3.
                        if (stateParam == 1) {
                            // just shift actor out of frame
                            this.facingDirection = 1
                            stopMovement()
                        }
                        setState(3)
                    }
                }
            }
        }

        val wAnim = animationNames[0]
        // Runs every tick after the state logic, so only TARGET does work here; RANDOM modes rely
        // on their completion callbacks.
        if (shouldTrackHead(wAnim)) {
            when (headVariation) {
                HeadVariation.NONE -> {
                    // nothing
                }

                HeadVariation.TARGET -> {
                    // target logic timer
                    aimHeadAtTarget(deltaTime.toInt())
                }

                HeadVariation.RANDOM -> {
                    // do nothing. wait till animation will finished.
                }

                HeadVariation.RANDOM_FORWARD -> {
                    // do nothing. wait till animation will finished.
                }
            }
        } else {
            stopTrack(3, 0.08f)
            stopTrack(4, 0.08f)
        }
    }

    protected fun getMaxTrackTime() = maxTrackTime

    /**
     * Attaches an item or actor to a hand slot; the offset passed in is rotated in place, so a
     * caller's own Vector2 is changed.
     */
    fun attachItemToHand(
        handIndex: Int, state: Int, itemName: String,
        actor: Actor?,
        scaleX: Float,
        scaleY: Float,
        offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f),
        order: Float = 0f,
        angle: Float = 0f
    ) {
        // State 2 gives hand 1 an empty slot name rather than null. State 3 needs
        // setHandSlotAndBone first, or the null check below throws.
        val slot = when (state) {
            0, 1 -> if (handIndex == 0) "object_l" else "object_r"
            2 -> if (handIndex == 0) "center_obj" else ""
            3 -> handSlot
            else -> if (handIndex == 0) "object_l" else "object_r"
        } ?: throw IllegalStateException("Required value was null.")

        val bone = when (state) {
            0, 1 -> if (handIndex == 0) "object_l" else "object_r"
            2 -> if (handIndex == 0) "center_obj" else ""
            3 -> handBone
            else -> if (handIndex == 0) "object_l" else "object_r"
        } ?: throw IllegalStateException("Required value was null.")

        val isCenterOrCustomSlot = (state == 2 || state == 3)

        // Hand slots are turned by 90 degrees plus angle, and centre or custom slots by angle
        // alone. Example: offset (10, 0) on a hand slot with angle 0 becomes about (0, 10).
        val fa = if (isCenterOrCustomSlot) 0f else 90f
        val ang = fa + angle
        val preCalcRad = 0.017453292f * ang
        val sin = sin(preCalcRad)
        val cos = cos(preCalcRad)
        var x = offset.values[0]
        var y = offset.values[1]
        offset.values[0] = x * cos - y * sin
        offset.values[1] = x * sin + y * cos

        if (DebugFlags.IS_ENABLED && isDebug) {
            p("===${worldActor.name}.attachItemToHand(slot=" + slot + " bone=" + bone + " item=" + itemName + " angle=" + ang + ")")
        }

        // A SpineActor is attached as a skeleton, a null actor is attached by itemName, and any
        // other Actor type throws.
        if (actor is SpineActor) {
            attachSpineActor(
                slot,
                bone,
                scaleX,
                scaleY,
                ang,
                startOffset.values[0],
                startOffset.values[1],
                offset.values[0],
                offset.values[1],
                order,
                true,
                actor
            )
        } else if (actor != null) {
            throw IllegalStateException("Check failed.")
        } else {
            this.attachActor(
                slot,
                bone,
                scaleX,
                scaleY,
                ang,
                startOffset.values[0],
                startOffset.values[1],
                offset.values[0],
                offset.values[1],
                order,
                true,
                itemName
            )
        }

        handFlags[handIndex] = true
        // A second state-0 item in the other hand turns the pair into state 2, so both hands then
        // share the centred carry clip.
        handState = if (state == 0 && handFlags[0] && handFlags[1]) 2 else state
    }

    fun attachItemToHand2(
        handIndex: Int, state: Int, itemName: String, actorName: String?, scaleX: Float, scaleY: Float,
        offset: Vector2, startOffset: Vector2, order: Float, angle: Float
    ) = attachItemToHand(handIndex, state, itemName, actorName?.let { container.getChildByName(it) as? Actor }, scaleX, scaleY, offset, startOffset, order, angle)

    protected fun getNeighbors(): ArrayList<SpineActor> {
        return neighbors
    }

    /**
     * Written only through setHeadVariation; aimHeadAtTarget returns early while it is null.
     */
    protected var targetActor: Actor? = null
        private set

    protected fun setCompletionMargin(completionMargin: Float) {
        this.completionMargin = completionMargin
    }

    protected fun setAnimTimeOffset(animTimeOffset: Float) {
        this.animTimeOffset = animTimeOffset
    }

    /**
     * NONE leaves the head tracks to subclasses, RANDOM chains random head clips, RANDOM_FORWARD
     * chains the hand set on track 3, and TARGET aims the head each tick until the countdown runs
     * out.
     */
    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET
    }
    companion object {
    }

    protected val hasHandItem: Boolean get() = hasHandItem()

    protected fun hasHandItem(): Boolean {
        return handFlags[0] || handFlags[1]
    }

    protected fun setMaxTrackTime(maxTrackTime: Float) {
        this.maxTrackTime = maxTrackTime
    }

    protected fun setHandSlotAndBone(slotName: String, boneName: String) {
        // Must be set before attachItemToHand is called with state 3, which reads both values.
        handSlot = slotName
        handBone = boneName
    }

}
