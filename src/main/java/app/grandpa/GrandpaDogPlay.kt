/*
 * Runs a fetch game between the grandpa actor and the scene's dog. Whenever the command queue
 * empties, it picks a stick throw, a sausage treat or petting. It moves separate stick and sausage
 * actors frame by frame and posts timeline events to the dog's side. Control flows from
 * onCommandsEmpty, which queues the custom commands 2001–2005, through setState, which starts the
 * matching animation and resets shared fields, to updateFrame, which animates whatever the current
 * state needs. The fields progress and stickHeld are shared by setState, updateFrame, the Spine
 * listener and the dog's callback, so every throw resets them before any frame reads them.
 */
package app.grandpa

import app.actor.SpineActor
import color.ColorTransformUtil
import app.core.DebugFlags
import app.dog.EntranceWalker
import app.dog.ScriptDogController
import events.EventBus.EventMessage
import math.MathUtil
import math.Vector2
import app.mood.MoodIndicator
import random.RandomFactory
import kotlin.ranges.IntRange
import app.scene.CharacterActor.HeadVariation
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaDogPlay(controller: SceneController, actor: SpineActor, private val mood: MoodIndicator, layerIndex: Int) : GrandpaHomeActor("grandpa_dog_play", controller, actor, layerIndex) {
    /**
     * Secondary constructor that takes the mood indicator from controller.getWalkerState() and
     * passes 0 as the layer index.
     */
    constructor(controller: SceneController, actor: SpineActor) : this(controller, actor, controller.getWalkerState(), 0)

    /**
     * Created in onActorStart and null before that; the private setter means only this class
     * replaces it.
     */
    var stickActor: SpineActor? = null
        private set
    var sausageActor: SpineActor? = null
        private set
    /**
     * Looked up from worldModel on every access instead of being cached.
     */
    private val dogActor: SpineActor get() = worldModel.getDogActor()
    /**
     * Drawn once from throwCountRange (3..5). Commands 2001, 2002 and 2003 each decrement it, and
     * onCommandsEmpty only tests it for > 0, so values below zero still lead to the petting
     * branch.
     */
    private var throwsLeft = RandomFactory.nextInt(getRandom(), throwCountRange)
    /**
     * Fraction 0..1 of the stick's flight. In state 2001 a value above 1e-6 also tells updateFrame
     * that the flight has already happened.
     */
    private var progress = 0f
    /**
     * Set by the "stick" animation event and cleared on catch, on landing, or by the dog's
     * callback registered in setState.
     */
    private var stickHeld = false
    /**
     * Public switch: once set, throw states drop to state 3 and onCommandsEmpty queues the ending
     * sequence instead of another round.
     */
    var finishing = false
    private var sausageVisible: Boolean = true

    /**
     * Null unless the dog's script is a ScriptDogController whose active script is an
     * EntranceWalker.
     */
    private val dogScript: EntranceWalker?
        get() {
            val controller = dogActor.script as? ScriptDogController ?: return null
            return controller.getActiveScript() as? EntranceWalker
        }

    /**
     * All four conditions must hold. For example, a dog at worldZ 360, or with content alpha 0.8,
     * is not ready.
     */
    private val isFetchReady: Boolean
        get() {
            val dog = dogScript
            return dog != null
                    && dog.variant != 4
                    && dogActor.worldZ <= 350f
                    && dogActor.content.alpha >= 0.9f
        }

    override fun setState(state: Int, stateParam: Int) {
        if (DebugFlags.enabled && isDebug) {
            p("===" + actor.name + ".setState(${getCmdName(state)}, $stateParam)")
        }
        // States below 2000 belong to the base; only the custom fetch states are stored and
        // handled here.
        if (state < 2000) {
            super.setState(state, stateParam)
            return
        }
        currentState = state
        this.stateParam = stateParam
        when (state) {
            // Both throw kinds share this setup. For 2002, stateParam carries the throw direction
            // that updateFrame later reads.
            2001, 2002 -> {
                if (finishing) {
                    requestState(3)
                    return
                }
                // progress must start at 0, because state 2001 in updateFrame reads any value
                // above 1e-6 as a finished flight and leaves the state.
                throwsLeft--
                progress = 0f
                stickHeld = false
                // The listener only turns stickHeld on; nothing moves the stick before the "stick"
                // event fires.
                playAnimation(0, dogPlayAnimations[0], false, true)?.setListener { state, trackIndex, type, event ->
                    onStickAnimationEvent(this, state, trackIndex, type, event)
                }
                // checkNotNull throws IllegalStateException if the dog has no EntranceWalker at
                // this point. The list is cleared first so that only this throw's hide callback
                // stays registered.
                val dog = checkNotNull(dogScript)
                dog.events.clear()
                dog.events.add { hideStick(this) }
            }
            2003 -> {
                throwsLeft--
                setSausageVisible(true)
                // Zeroes the first three velocity components before the sausage animation starts.
                val vector = velocity
                vector.components()[0] = 0f
                vector.components()[1] = 0f
                vector.components()[2] = 0f
                playAnimation(0, dogPlayAnimations[2], false)
            }
            2004 -> {
                turnHead(HeadVariation.RANDOM)
                playAnimation(0, dogPlayAnimations[1], false, false, false, 1f)
            }
            2005 -> {
                turnHead(HeadVariation.RANDOM)
                stickActor?.setVisible(false)
                timelineLayer.post(EventMessage("dog_fetch_finish", this))
                requestState(3)
            }
        }
    }

    /**
     * Chooses the next move. When finishing, it pets the dog only if the dog is pettable, then
     * queues the same closing commands as the no-throws-left branch.
     */
    override fun onCommandsEmpty() {
        val dog = dogScript
        if (finishing) {
            if (dog != null && dog.isPettable()) {
                queueCmd(2004)
            }
            queueCmd(2005)
            addCmd(14, 2)
            queueCmd(18)
            queueCmd(500)
            queueCmd(5)
            return
        }
        // Without a dog, or while the dog is busy, nothing is queued.
        if (dog == null) return
        if (!dog.isIdle) return
        // Example: grandpa at x 500 and dog at x 250 are 250 apart, which is over 200, so a jump
        // throw or a sausage is picked at random, each followed by command 19.
        if (abs(actor.worldX - dog.actor.worldX) > 200) {
            when (getRandom().nextInt(2)) {
                0 -> {
                    queueCmd(2001)
                    queueCmd(19)
                    timelineLayer.post(EventMessage("dog_fetch_jump", this))
                }
                1 -> {
                    queueCmd(2003)
                    queueCmd(19)
                    timelineLayer.post(EventMessage("dog_fetch_sausage", this))
                }
            }
            return
        }
        if (throwsLeft > 0) {
            when (getRandom().nextInt(2)) {
                0 -> {
                    // This choice only posts an event and queues no command.
                    timelineLayer.post(EventMessage("dog_fetch_go_to_initial", this))
                }
                1 -> {
                    // The direction from nextBetween(-120, 120) goes both into stateParam and into
                    // the event.
                    val throwDir = getRandom().nextBetween(-120, 120)
                    addCmd(2002, throwDir)
                    queueCmd(19)
                    timelineLayer.post(EventMessage("dog_fetch_throwover_start", this, throwDir))
                }
            }
        } else {
            // No throws left: pet, then run the end state and the closing commands.
            timelineLayer.post(EventMessage("dog_fetch_pet", this))
            queueCmd(2004)
            queueCmd(2005)
            addCmd(14, 2)
            queueCmd(18)
            queueCmd(500)
            queueCmd(5)
        }
    }

    /**
     * Posts the finish event and disposes both child actors; their references are not cleared.
     */
    override fun initialize() {
        super.initialize()
        timelineLayer.post(EventMessage("dog_fetch_finish", this))
        stickActor?.dispose()
        sausageActor?.dispose()
    }

    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        // Converts milliseconds to seconds and caps a frame at 0.1 s. For example, 250 ms becomes
        // 0.1 and 16 ms becomes 0.016.
        val delta = minOf(dt / 1000f, 0.1f)
        when (state2) {
            2001 -> {
                if (finishing) {
                    requestState(3)
                    return
                }
                if (stickHeld) {
                    // The stick flies towards the dog until its catch frame is reached
                    val dog = checkNotNull(dogScript)
                    val dogEntry = checkNotNull(dog.trackEntries[0])
                    // Seconds until the dog's track reaches 1 s (30/30), divided by its time
                    // scale. For example, track time 0.6 at scale 1 gives 0.4 s.
                    val timeToCatch = (30 / 30f - dogEntry.getTrackTime()) / dogEntry.getTimeScale()
                    val startPos = Vector2(actor.worldX, actor.worldY).add(catchOffset)
                    val target = Vector2(dog.actor.worldX, dog.actor.worldY).sub(dogTargetOffset)
                    // Covers the remaining gap in proportion to delta over the time left. For
                    // example, 0.5 + 0.5·0.016/0.4 = 0.52. It reaches 1 only once delta is at
                    // least timeToCatch.
                    progress += (1f - progress) * delta / timeToCatch
                    val pos = startPos.add(target.sub(startPos).mul(progress))
                    val stick = checkNotNull(stickActor)
                    stick.worldX = pos.values()[0]
                    stick.worldY = pos.values()[1]
                    stick.worldZ = actor.worldZ
                    stick.scale = catchScale.values()[0] + (catchScale.values()[1] - catchScale.values()[0]) * progress
                    // Both catchScale components are 0.75, so the scale stays fixed. Rotation goes
                    // from -37° to -397°, one extra full turn, and 0.017453292 converts degrees to
                    // radians.
                    stick.rotation = (rotationRange.values()[0] + (rotationRange.values()[1] - rotationRange.values()[0]) * progress) * 0.017453292f
                    if (progress >= 1f) {
                        stickHeld = false
                        stick.isVisible = false
                        timelineLayer.post(EventMessage("dog_fetch_catch", this))
                    }
                } else {
                    val dog = dogScript
                    // If the stick has already flown, or the dog is idle, the state ends;
                    // otherwise the dropped stick is pulled back.
                    if (progress > 1e-6f || dog != null && dog.isIdle) {
                        requestState(3)
                    } else {
                        updateStick(delta)
                    }
                }
            }
            2002 -> {
                if (finishing) {
                    requestState(3)
                    return
                }
                if (stickHeld) {
                    val startPos = Vector2(actor.worldX, actor.worldY).add(catchOffset)
                    // The target is route point 5, shifted left by stateParam + 40 and set to y 0.
                    // For example, stateParam 100 lands 140 units left.
                    val target = routeGraph.getPoint(5).getPosition().copy()
                    target.values()[0] -= (stateParam + 40f)
                    target.values()[1] = 0f
                    // Linear one-second flight, clamped to 0..1. Rotation runs from 143° to -540°.
                    progress += delta / 1f
                    progress = min(max(progress, 0f), 1f)
                    val pos = startPos.add(target.sub(startPos).mul(progress))
                    val stick = checkNotNull(stickActor)
                    stick.worldX = pos.values()[0]
                    stick.worldY = pos.values()[1]
                    stick.worldZ = actor.worldZ
                    stick.scale = catchScale.values()[0] + (catchScale.values()[1] - catchScale.values()[0]) * progress
                    stick.rotation = (throwRotationRange.values()[0] + (throwRotationRange.values()[1] - throwRotationRange.values()[0]) * progress) * 0.017453292f
                    if (progress >= 1f) {
                        stickHeld = false
                        requestState(3)
                    }
                } else {
                    updateStick(delta)
                }
            }
            2003 -> {
                // Stays in this state until tweenSausageIn reports that the sausage has settled.
                moveUntil(delta) { tweenSausageIn(this, delta) }
            }
            2004 -> {
                updateTrack(0, delta)
            }
            3 -> {
                // State 3 is handed back to the base on each frame.
                super.setState(3, 0)
            }
        }
    }

    private fun setSausageVisible(visible: Boolean) {
        sausageVisible = visible
        // Hides or shows the sausage slot inside the grandpa's skeleton, so that the separate
        // sausage actor can take its place.
        spine.setSlotColorTransform("sosiska", ColorTransformUtil.create(if (visible) 1f else 0f))
    }

    // Pulls the dropped stick back to the grandpa until the throw animation passes its 20th frame
    private fun updateStick(dt: Float) {
        val stick = checkNotNull(stickActor)
        val trackEntry = checkNotNull(trackEntries[0])
        // Normalizing over 0..20/30 s yields a value above 1 once the track passes about 0.667 s.
        if (MathUtil.normalize(trackEntry.getTrackTime(), 0f, 20 / 30f) > 1f) {
            stick.isVisible = false
            return
        }
        val floor = stick.worldPositionXY
        val hidden = actor.worldPositionXY.add(tailOffset)
        // The factor exp(-4·dt) is frame-rate independent. For example, dt 0.1 gives about 0.67,
        // so the stick keeps 67% of its distance to the point at tailOffset each frame.
        val tween = exp((-dt * 4f).toDouble()).toFloat()
        stick.worldPositionXY = hidden.add(floor.sub(hidden).mul(tween))
    }

    /**
     * These names appear in the debug print in setState.
     */
    override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            2001 -> "THROW_IN_MOUTH"
            2002 -> "THROW_OVER"
            2003 -> "SAUSAGE"
            2004 -> "PET_HEAD"
            2005 -> "END_GAME"
            else -> super.getCmdName(cmd)
        }
    }

    override fun onActorStart() {
        super.onActorStart()
        // If the dog is ready, the start event is posted at once; otherwise startFetch runs after
        // the dog has loaded.
        if (dogScript != null && isFetchReady) {
            timelineLayer.post(EventMessage("dog_fetch_start", this, layerIndex))
        } else {
            dogActor.runWhenLoaded { startFetch(this, it) }
        }
        // Both children use the same scale. The callback passed as aEnd loops their "animation"
        // with zero mix.
        stickActor = createSkeletonActorNamed("stick", "animation", 0.78124994f, aEnd = { playStickIdle(it) })
        sausageActor = createSkeletonActorNamed("sosiska", "animation", 0.78124994f, aEnd = { playSausageIdle(it) })
    }

    override fun onEnter() {
        // The game cancels when the dog has a walker but is not ready, unless flag 2 is set. A
        // null dogScript lets it proceed.
        if (dogScript != null && !testFlag(2) && !isFetchReady) {
            cancel()
            return
        }
        queueCmd(1001)
        queueCmd(1002)
        if (testFlag(1)) {
            // With flag 1 the grandpa is placed directly at route point 1, offset by 30. The
            // second position value goes to worldZ.
            val position = routeGraph.getPoint(1).getPosition().withOffset(30f)
            actor.worldX = position.values()[0]
            actor.worldZ = position.values()[1]
        } else {
            queueCmd(18)
            queueCmd(501)
            // The 1009 command is added only when the mood allows a stretch and the grandpa holds
            // no hand item.
            if (mood.tryStretchGrandpa() && !hasHandItem()) {
                queueCmd(1009)
            }
            addCmd(12, 0)
            addCmd(13, 30)
            addCmd(15, 1)
            addCmd(502, 0)
        }
        turnHead(HeadVariation.TARGET, dogActor)
        super.onEnter()
    }

    companion object {
        private val throwCountRange = IntRange(3, 5)
        private val tailOffset = Vector2(-45f, 0f)
        val jumpTarget = Vector2(45f, 5f)
        private val catchOffset = Vector2(-95f, -83f)
        private val dogTargetOffset = Vector2(-36f, 70f)
        val returnOffset = Vector2(-45f, -0f)
        private val rotationRange = Vector2(-37f, -397f)
        val catchScale = Vector2(0.75f, 0.75f)
        private val sausageOffset = Vector2(-9f, 5f)
        /**
         * Evaluates to -9 - 90 = -99.
         */
        val angleOffset = sausageOffset.values()[0].toInt() - 90
        private val throwRotationRange = Vector2(143f, -540f)

        private fun startFetch(dogPlay: GrandpaDogPlay, dog: SpineActor) {
            (dogPlay.dogActor.script as ScriptDogController).setMode(3)
            dogPlay.timelineLayer.post(EventMessage("dog_fetch_start", dogPlay, dogPlay.layerIndex))
        }

        private fun hideStick(dogPlay: GrandpaDogPlay) {
            dogPlay.stickHeld = false
            dogPlay.stickActor?.setVisible(false)
        }

        private fun onStickAnimationEvent(
            dogPlay: GrandpaDogPlay,
            entry: SpineAnimationState,
            trackIndex: Int,
            type: SpineTrackEntry,
            event: String
        ) {
            // Reacts only to the "stick" event on track index 5.
            if (trackIndex == 5 && event == "stick") {
                dogPlay.stickHeld = true
                dogPlay.stickActor?.setVisible(true)
            }
        }

        private fun playStickIdle(actor: SpineActor) {
            actor.spineObject.setDefaultMix(0f)
            actor.spineObject.setAnimation(0, "animation", true)
        }

        private fun playSausageIdle(actor: SpineActor) {
            actor.spineObject.setDefaultMix(0f)
            actor.spineObject.setAnimation(0, "animation", true)
        }

        // Shows the sausage at the grandpa's bone, then eases its scale and height; true once settled
        private fun tweenSausageIn(dogPlay: GrandpaDogPlay, dt: Float): Boolean {
            val entry = dogPlay.trackEntries[0]
            val sausage = checkNotNull(dogPlay.sausageActor)
            // Waits until track 0 is empty or complete. On the first pass the actor is placed at
            // the bone plus sausageOffset and the skeleton slot is hidden. Later passes ease scale
            // toward 0.70312494 and y toward the bone's y + 5 + 6.
            if (entry == null || entry.isComplete()) {
                val sausagePos = dogPlay.spineActor.getBoneWorldPosition("sosiska")
                if (sausage.isVisible) {
                    // For example, dt 0.1 gives about 0.905, so about 90.5% of each gap remains.
                    // The method returns true once the scale is within 0.01 of its target.
                    val tween = exp(-dt * 1f)
                    sausage.scale = 0.70312494f + (sausage.scale - 0.70312494f) * tween
                    sausage.worldY = sausagePos.values()[1] + sausageOffset.values()[1] + 6f + (sausage.worldY - (sausagePos.values()[1] + sausageOffset.values()[1] + 6f)) * tween
                    if (abs(sausage.scale - 0.70312494f) < 0.01f) {
                        return true
                    }
                } else {
                    dogPlay.setSausageVisible(false)
                    sausage.isVisible = true
                    sausage.worldPositionXY = sausagePos.add(sausageOffset)
                    sausage.worldZ = dogPlay.actor.worldZ
                }
            }
            return false
        }
    }

    /**
     * setState uses these by index: 0 for throws, 1 for petting, 2 for the sausage.
     */
    private val dogPlayAnimations = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")

    // ----- the base's members under the names this file uses -----

    private val layerIndex: Int get() = flags.toInt()

    private fun turnHead(type: HeadVariation, target: Actor? = null) = setHeadVariation(type, target)

    private fun updateTrack(trackIndex: Int, dt: Float) = advanceTrack(trackIndex, dt)
}
