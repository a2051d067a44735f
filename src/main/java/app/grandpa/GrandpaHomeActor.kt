/*
 * Drives a grandpa character in the home landscape on top of the base character actor. Command
 * numbers 1000 and above take their own branch in setState and are then advanced each frame in
 * updateFrame; lower numbers go to the base class. Home-in is built by resetHand: it pairs a
 * grandpa clip with a scene-animator clip, stores both entries in pendingCommands, and in one
 * variant also shows the pig opening the door. Most protected members are aliases or empty open
 * hooks for scene subclasses, and onEnter calls its setup hooks in a fixed order.
 */
package app.grandpa

import app.actor.SpineActor
import math.Vector3
import app.mood.MoodAnimations
import math.Vector2
import rs.lib.mp.gl.actor.Actor
import sound.SoundEffect
import app.scene.CharacterActor
import app.scene.HomeLandscape
import rs.lib.mp.spine.SpineObject
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Every scene subclass passes its own id, which getActorId returns; the init block feeds fixed
 * tuning values straight into the base actor's setters.
 */
abstract class GrandpaHomeActor(id: String, private val controller: SceneController, actor: SpineActor, scale: Int) : CharacterActor(id, actor, scale) {
    /**
     * Set only through setMode; homeOutAnimations reads it: 1 picks the first mood clip, 2 the
     * second, and any other value the third.
     */
    private var mode = 0
    /**
     * Returned by getPlaybackSpeed and used as the time scale for scene-animator and pig clips;
     * SledGrandpaActor takes its inverse, 1 / 1.3 ≈ 0.77, to slow its sled walk.
     */
    private val animationSpeed = 1.3f
    /**
     * The actor reference is read from worldModel once, at construction, while pigSpine below
     * reads its spineObject again on every access.
     */
    private val pigActor: SpineActor = worldModel.pigActor
    private val pigSpine: SpineObject
        get() = pigActor.spineObject

    init {
        actor.setDirectionMode(1)
        this.setInertia(50f)
        this.setWalkSpeed(2.2f)
        this.setRunSpeed(5f)
        this.setTurnStart(54.687496f)
        this.setTurnEnd(17.187498f)
        this.setMoveSpeed(10.937499f)
        this.setCompletionMargin(0.6f)
    }

    protected override fun getPlaybackSpeed(): Float {
        return this.animationSpeed
    }

    fun setMode(value: Int) {
        mode = value
    }

    /** Puts [name] in hand [hand] (the scenes' name for attachItemToHand). */
    protected fun addItem(hand: Int, state: Int, name: String, item: Actor?, scaleX: Float, scaleY: Float, offset: Vector2, startOffset: Vector2, order: Float) =
        attachItemToHand(hand, state, name, item, scaleX, scaleY, offset, startOffset, order)

    /** A sound the scene has started: it sounds from where the grandpa stands. */
    protected fun addSound(sound: SoundEffect) = updateSoundPosition(sound)

    /** The debug start flag [flag] is set (testFlag). */
    protected fun debug(flag: Int): Boolean = testFlag(flag)

    /** The scene's name, its key in AnimalSceneConfigs. */
    fun getActorId(): String = id

    /*
     * The chicken feed's and the digging's names (GrandpaBenchChickenFeed, GrandpaDigging): the
     * actors kept apart from him (neighbors), the fall, his hands full, his own states' steps.
     */
    protected val linkedObjects: ArrayList<SpineActor> get() = neighbors

    /**
     * The JvmName annotations give this delegated property's accessors their own JVM names, so
     * they cannot collide with the accessors of the isGravityEnabled property it delegates to.
     */
    @get:JvmName("gravityEnabledValue") @set:JvmName("gravityEnabledValue")
    protected var gravityEnabled by this::isGravityEnabled

    /** He holds an item (no stretch then). */
    protected fun isBlocked(): Boolean = hasHandItem()

    /**
     * Each call lets separateNeighbors push apart the actors listed in neighbors, over a step of
     * dt.
     */
    protected fun updateMotion(dt: Float) = separateNeighbors(dt)

    /** Leaves the scene's own state for [state] (3 takes the next command). */
    protected fun queueStep(state: Int) = setState(state)

    /** Waits for the clip on [trackIndex] to end, then runs [onFinish] and takes the next command. */
    protected fun scheduleAfter(trackIndex: Int, dt: Float, onFinish: () -> Unit) = advanceTrack(trackIndex, dt, onFinish)

    /**
     * The same as scheduleAfter, but with no callback when the clip ends.
     */
    protected fun advanceTimer(trackIndex: Int, dt: Float) = advanceTrack(trackIndex, dt)

    /** Loads the item skeleton [name] from the grandpa's atlas, hidden, playing [animation]. */
    protected fun attachSpine(name: String, animation: String, scale: Float): SpineActor = createSpineActor(name, animation, scale)

    /**
     * Puts [item] in hand [hand] ([zIndex] 2: at the centre): [position] is in the parent's units
     * ([parentScale] of them make one), turned by [parentRotation] and moved by [parentPosition].
     */
    protected fun attachItem(
        hand: Int, zIndex: Int, item: String, texture: SpineObject?, alpha: Float, scale: Float,
        position: Vector2, parentPosition: Vector2, parentRotation: Float, parentScale: Float
    ) = attachItem(hand, zIndex, item, texture, alpha, scale, position.copy().rotate(parentRotation).div(parentScale).plus(parentPosition))

    /**
     * Home-out clips for the base class come from homeOutAnimations, so a subclass that overrides
     * that method changes them here too.
     */
    override fun getHomeAnimations(fromScene: Boolean): Pair<String, String> = homeOutAnimations(fromScene)

    /**
     * Each home-in from the base class goes through resetHand, which chooses the clips again.
     */
    override fun onHomeIn(instant: Boolean) = resetHand(instant)

    /** The queue has run out: a scene picks what comes next (chooseNextAction). */
    override fun onCommandsEmpty() = chooseNextAction()

    /**
     * By default the chain ends in the empty queueActions, so no command is added unless a
     * subclass overrides one of these two methods.
     */
    protected open fun chooseNextAction() {
        queueActions()
    }

    protected open fun queueActions() {
    }

    /** The move speed and the walk's direction clip under the names the scenes override. */
    override fun getTrackSpeed(): Float = getMoveSpeed()

    /**
     * The chain getTrackSpeed → getMoveSpeed → base getTrackSpeed lets a scene override one link;
     * SledGrandpaActor instead overrides getTrackSpeed itself and skips the chain.
     */
    protected open fun getMoveSpeed(): Float = super.getTrackSpeed()

    /**
     * The chain pickDirectionAnim → resolveMoveAnim → getWalkAnimation → base pickDirectionAnim
     * works the same way as the speed chain above.
     */
    override fun pickDirectionAnim(angle: Float, isUp: Boolean): String = resolveMoveAnim(angle, isUp)

    protected open fun resolveMoveAnim(angle: Float, isUp: Boolean): String = getWalkAnimation(angle, isUp)

    /** The walk clip for a step [angle] degrees off the horizontal, away from the viewer when [isUp] (the artist's name). */
    protected open fun getWalkAnimation(angle: Float, isUp: Boolean): String = super.pickDirectionAnim(angle, isUp)

    /**
     * Example: with mode 2 the main clip is the second mood clip if the skeleton has it, and the
     * scene clip is "open_home_out_sad" if the scene animator has it. If the mood clip is missing,
     * the main clip is "home_out" and the scene clip falls back to "open_home_out".
     */
    open fun homeOutAnimations(open: Boolean): Pair<String, String> {
        val mood = when(mode) {
            1 -> MoodAnimations.moodAnimations[0]
            2 -> MoodAnimations.moodAnimations[1]
            else -> MoodAnimations.moodAnimations[2]
        }
        val mainAnim = if (spine.state.hasAnimation(mood)) mood else "home_out"
        val defaultSceneAnim = "open_home_out"
        val moodSceneAnim = when(mainAnim) {
            MoodAnimations.moodAnimations[0] -> "open_home_out_happy"
            MoodAnimations.moodAnimations[1] -> "open_home_out_sad"
            else -> defaultSceneAnim
        }
        val sceneAnim = if (worldModel.sceneAnimator.hasAnimation(moodSceneAnim)) moodSceneAnim else defaultSceneAnim
        return Pair(mainAnim, sceneAnim)
    }


    /**
     * States below 1000 go to the base class untouched. For the rest, the current state and its
     * parameter are stored and pendingCommands is cleared before the branch runs. The skeleton,
     * skin and turn branches end in base state 3, which takes the next command. The stretch and
     * umbrella branches stay in their state so that updateFrame can advance track 0.
     */
    override fun setState(state2: Int, stateParam: Int) {
        if (state2 < 1000) {
            super.setState(state2, stateParam)
            return
        }

        this.currentState = state2
        this.stateParam = stateParam
        pendingCommands.clear()
        val dir: Int
        when (this.state2) {
            // HOME_IN
            500 -> if (facingDirection != 1) {
                // When not yet facing direction 1, he turns and walks, and the end of the flip
                // runs onHomeInDone, which clears the tracks and starts resetHand. When already
                // facing direction 1, resetHand runs at once.
                setFacingDirection(1)
                startWalking()
                flipTo(true, "walk/0", {
                    onHomeInDone()
                })
            } else {
                resetHand()
            }
            // HOME_OUT
            501 -> {
                // The actor is placed at route node 2's x, on y 0, at depth horizonY + 3, and made
                // visible. The grandpa clip then plays on track 0, the scene animator plays its
                // matching clip, and the scene animator's looping "idle" comes after it.
                setFacingDirection(2)
                this.clearTracks()
                val homeNode = routeGraph.nodeAt(2)
                val homePos = homeNode.position
                actor.setWorldX(homePos.data[0])
                actor.setWorldY(0f)
                actor.worldZ = HomeLandscape.horizonY + 3f
                actor.setVisible(true)
                val homeOutAnim = this.homeOutAnimations(this.stateParam == 1)
                this.playAnimation(0, homeOutAnim.first, false, false)
                worldModel.sceneAnimator.play(homeOutAnim.second, getPlaybackSpeed())
                worldModel.sceneAnimator.setAnimation("idle", getPlaybackSpeed(), true)
            }
            // TURN
            502 -> {
                // Example: parameter 1 means direction 2, and any other value means direction 1.
                // If a rotation clip exists it plays and the method returns; the clip's end calls
                // onTurnComplete. Without a rotation clip the tracks are cleared, and he goes
                // straight to state 3.
                dir = if (stateParam == 1) 2 else 1
                if (facingDirection != dir) {
                    this.setFacingDirection(dir)
                    val turnAnim = getRotationAnimation(animationNames[0], true)
                    if (turnAnim != null) {
                        val entry = this.playAnimation(0, turnAnim, false)
                        if (entry != null) {
                            entry.runOnComplete({
                                onTurnComplete()
                            })
                        }
                        return
                    }
                    this.clearTracks()
                }
                super.setState(3, 0)
            }
            // SKEL_MAN
            1001 -> {
                // The stored walk name is emptied before the skeleton changes, and updateTurnFlags
                // runs once the new skeleton is in place.
                animationNames[0] = ""
                spine.setSkeleton("grandpa.skel")
                updateTurnFlags()
                super.setState(3, 0)
            }
            // SKIN_DEFAULT
            1002 -> {
                val skinName = controller.currentSkin()
                // The skin comes from the controller; a name that starts with "winter" turns the
                // tint flag on.
                spine.skeleton.setSkin(skinName)
                // Resets the bones and slots of the skeleton to its setup pose after the skin
                // change.
                spine.skeleton.setToSetupPose()
                applySkinTint(skinName.startsWith("winter"))
                super.setState(3, 0)
            }
            // SKIN_NAKED
            1003 -> {
                val naked = listOf("naked_flowers", "naked_gray", "naked_strip")
                // One of the three naked skins is picked at random for each command.
                spine.skeleton.setSkin(naked.random(Random))
                spine.skeleton.setToSetupPose()
                applySkinTint(false)
                super.setState(3,0)
            }
            // SKIN_SPORT
            1004 -> {
                spine.skeleton.setSkin("sport")
                spine.skeleton.setToSetupPose()
                applySkinTint(true)
                super.setState(3, 0)
            }
            1005 -> {
                spine.skeleton.setSkin("sport2")
                spine.skeleton.setToSetupPose()
                applySkinTint(true)
                super.setState(3, 0)
            }
            // STRETCH
            1009 -> {
                // Stretch and the two umbrella branches play one non-looping clip on track 0 and
                // leave the state set, so updateFrame advances that clip.
                actor.setVisible(true)
                playAnimation(0, "stretch", false)
            }
            // UMBRELLA_OPEN
            1010 -> {
                actor.setVisible(true)
                playAnimation(0, "umbrella/start_left", false)
            }
            // UMBRELLA_CLOSE
            1011 -> {
                actor.setVisible(true)
                // The umbrella is taken out of the hand before the closing clip starts;
                // getTransitionMix gives that clip no blend.
                detachItem("umbrella")
                playAnimation(0, "umbrella/end_left", false)
            }
        }
    }

    /**
     * When he holds something, scene index 0 is used; otherwise pickSceneIndex chooses one.
     * maxTrackTime limits how long updateFrame eases him toward the door: index 1 gives 3, index 2
     * gives 286 / 30 ≈ 9.53, and any other index gives 1. The grandpa entry and the scene entry
     * are stored as a pair only when both exist.
     */
    fun resetHand(immediate: Boolean = false) {
        setFacingDirection(1)
        this.clearTracks()
        val sceneIndex = if (hasHandItem()) 0 else pickSceneIndex()
        val homeInAnim = getHomeInAnimation(sceneIndex)
        maxTrackTime = when (sceneIndex) {
            1 -> 3f
            2 -> 286 / 30f
            else -> 1f
        }
        val entry = this.playAnimation(0, homeInAnim.first, false, immediate)
        val sceneEntry = worldModel.sceneAnimator.play(homeInAnim.second, getPlaybackSpeed())
        if (entry != null && sceneEntry != null) {
            pendingCommands.add(Pair(entry, sceneEntry))
        }
        if (sceneIndex == 2) {
            // the pig opens the door from inside the house
            pigActor.setVisible(true)
            // The pig stands at the grandpa's x and y, one unit in front of the scene animator's
            // actor in depth, and faces direction 2.
            pigActor.setDirection(2)
            pigActor.setWorldX(actor.worldX)
            pigActor.setWorldY(actor.worldY)
            pigActor.worldZ = checkNotNull(worldModel.sceneAnimator.actor).worldZ + 1f
            pigSpine.setPlaying(true)
            // nextInt(3, 6) gives 3, 4 or 5, so the file is one of "pig3.ogg" to "pig5.ogg"; the
            // first argument works out to 4000.
            val soundIndex = random.nextInt(3, 6)
            playSound(120 * 1000L / 30L, "pig$soundIndex.ogg")
            val doorAnim = listOf("scene/open_door", "scene/open_door2").random(Random)
            // The door clip is one of two, picked at random; when it finishes the pig is hidden,
            // and it is also paired with the grandpa entry.
            val pigEntry = pigSpine.setAnimation(0, doorAnim, false, true)
            pigEntry.setTimeScale(getPlaybackSpeed())
            pigEntry.runOnComplete({
                hidePig()
            })
            if (entry != null) {
                pendingCommands.add(Pair(entry, pigEntry))
            }
            // Updating by zero time applies the new clip's first pose at once, before the next
            // frame.
            pigSpine.update(0f)
        }
        // The looping idle here plays at speed 1, while the home-out branch uses the playback
        // speed.
        worldModel.sceneAnimator.setAnimation("idle", 1f, true)
    }

    private fun showUmbrellaAnimation() {
        attachItem(0, 0, "umbrella", null, 0f, 0.93f)
    }

    private fun hidePig() {
        pigActor.setVisible(false)
    }

    private fun onHomeInDone() {
        this.clearTracks()
        this.resetHand()
    }

    private fun onTurnComplete() {
        clearTracks()
        // Replays the stored walk clip with no blend once the turn ends; when that clip ends,
        // onSceneIdle runs.
        val entry = playAnimation(0, animationNames[0], false, false, true)
        if (entry != null) {
            entry.setMixDuration(0f)
        }
        if (entry != null) {
            entry.runOnComplete({
                onSceneIdle()
            })
        }
    }

    private fun onSceneIdle() {
        // The return to state 3 is queued on landscape.updates, so it runs in the landscape's
        // update pass and not inside the clip's completion callback.
        this.landscape.updates.add({ returnToIdle() })
    }

    private fun applySkinTint(flag: Boolean) {
        // Eight values; only the fourth depends on the flag, 1 when it is set and 0 otherwise, and
        // the same array goes to every slot that colorSlots lists.
        val transform = floatArrayOf(1.0F, 1.0F, 1.0F,
            if (!flag) 0.0F else 1.0F, 0.0F, 0.0F,
            0.0F, 0.0F)
        val slots = MoodAnimations.colorSlots()

        for (slot in slots) {
            spine.setSlotColorTransform(slot, transform)
        }

    }

    private fun returnToIdle() {
        this.setState(3, 0)
    }

    /**
     * Leaving the water or any mood clip for "walk/0" puts "walk/start" between the two clips; any
     * other next clip after those two gets no transition. All other pairs go to the base class.
     */
    protected override fun findTransitionAnims(cur: String, next: String): Array<String>? {
        if(cur == "swimming/get_out_of_water" ) {
            return if(next == "walk/0")
                arrayOf("walk/start")
            else
                null
        } else if(cur in MoodAnimations.moodAnimations)
            return if(next == "walk/0")
                 arrayOf("walk/start") else null

        else
            return super.findTransitionAnims(cur, next)
    }


    /**
     * Only with empty hands can place 1 or place 2 get the pig clips, and only if the skeleton has
     * them. Every other case uses the second pig clip, or the third if the second is missing, with
     * "open_home_in". Example: place 2 while holding an item gives the fallback pair.
     */
    override fun getHomeInAnimation(arrivePlace: Int): Pair<String, String> {
        if (!hasHandItem()) {
            when {
                arrivePlace == 1 && spine.state.hasAnimation(MoodAnimations.pigAnimations[0]) -> {
                    return Pair<String,String>(MoodAnimations.pigAnimations[0],"open_home_in_scene")

                }

                arrivePlace == 2 && spine.state.hasAnimation(MoodAnimations.pigAnimations[5]) -> {
                    val main = MoodAnimations.pigAnimations[5]
                    return Pair<String,String>(main,"open_scene_pig2")

                }
            }
        }

        val mood = if (spine.state.hasAnimation(MoodAnimations.pigAnimations[1])) {
            MoodAnimations.pigAnimations[1]
        } else {
            MoodAnimations.pigAnimations[2]
        }

        return Pair<String,String>(mood,"open_home_in")
    }


    protected override fun initialize() {
        // Runs the subclass's onDispose hook, then hides the pig and removes the umbrella, so each
        // run starts with neither showing.
        super.initialize()
        onDispose()
        pigActor.setVisible(false)
        detachItem("umbrella")
    }



    protected open fun pickSceneIndex(): Int {
        // Returns 0, 1 or 2 with equal chance; resetHand calls it only when the hands are empty.
        return random.nextInt(3)
    }

    /**
     * Gives names to the command numbers this class adds; all other numbers are named by the base
     * class.
     */
    override fun getCmdName(cmd: Int): String {
        return when(cmd) {
            500 -> "HOME_IN"

            501 -> "HOME_OUT"

            502 -> "TURN"

            1001 -> "SKEL_MAN"
            1002 -> "SKIN_DEFAULT"
            1003 -> "SKIN_NAKED"
            1004 -> "SKIN_SPORT"
            1009 -> "STRETCH"
            1010 -> "UMBRELLA_OPEN"
            1011 -> "UMBRELLA_CLOSE"
            else -> super.getCmdName(cmd)
        }
    }

    override fun updateFrame(delta: Long) {
        // The base frame runs first, then the update hook with the raw delta; dt is that delta
        // divided by 1000 and goes to advanceTrack.
        super.updateFrame(delta)
        update(delta)
        val dt = delta / 1000f
        when(state2) {
            // HOME_IN
            500 -> {
                val entry = trackEntries[0]
                // With no clip on track 0, the pig is hidden and he goes to state 3 straight away.
                if (entry == null) {
                    pigActor.setVisible(false)
                    this.setState(3)
                    return
                }

                val animationName = entry.animationName
                // Track time counts only while the clip is a pig clip or the main home-in clip;
                // any other clip gives 0.
                val timeProgress = if (animationName in MoodAnimations.pigAnimations + getHomeInAnimation().first) entry.trackTime else 0f
                if (timeProgress <= maxTrackTime) {
                    // move towards the door and fade out while entering
                    val homeNode = routeGraph.nodeAt(2)
                    val homePos = homeNode.position
                    val pos = actor.worldX
                    // Each frame the position moves by a fraction min(t, 1) of the distance left
                    // to the door. Example: at t = 0.5, x covers half the gap that frame, and from
                    // t = 1 on he reaches it.
                    actor.setWorldX(pos + (homePos.data[0] - pos) * min(timeProgress, 1f))
                    val z = actor.worldZ
                    actor.worldZ = z + (homePos.data[1] - z) * min(timeProgress, 1f)
                    val c = velocity
                    // The velocity is multiplied by 1 − t, kept between 0 and 1: 75% at t = 0.25
                    // and zero from t = 1 on. Past maxTrackTime, depth is pinned to horizonY + 3
                    // instead.
                    val k = min(max(1f - timeProgress, 0f), 1f)
                    this.applyVelocity(Vector3(c.data[0] * k, c.data[1] * k, c.data[2] * k))

                } else {
                    actor.worldZ = HomeLandscape.horizonY + 3f
                }

                if (entry.isComplete) {
                    pigActor.setVisible(false)
                    this.setState(3)
                }

            }
            // UMBRELLA_OPEN
            1010 -> {
                // When the opening clip ends, the umbrella is put in hand 0 with scale 0.93.
                this.advanceTrack(0, dt, { showUmbrellaAnimation() })
            }
            // STRETCH, UMBRELLA_CLOSE
            1009, 1011 -> {
                this.advanceTrack(0, dt)
            }
        }
    }

    protected fun playUmbrellaAnimation() {
        this.startAnimation("umbrella", "animation", 1f)
    }



    protected override fun getRotationAnimation(walkAnim: String, isHome: Boolean): String? {
        // Straight walks, mood clips, running, the umbrella clips, the joy jump and stretch get
        // "rotation/0" only at home and null elsewhere. "walk/from_45" gets "rotation/from_45"
        // only away from home. Every other clip goes to the base class.
        return if (!(walkAnim == "walk/0" || walkAnim == "walk/45" || walkAnim in MoodAnimations.moodAnimations || walkAnim == "run/run" || walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" || walkAnim == "joy/joy_jump")
                && walkAnim != "stretch") {
            if (walkAnim == "walk/from_45") {
                if (!isHome) "rotation/from_45" else null
            } else {
                super.getRotationAnimation(walkAnim, isHome)
            }
        } else {
            if (isHome) "rotation/0" else null
        }
    }

    protected override fun getTransitionMix(cur: String, next: String): Float {
        return if (next == "umbrella/end_left") {
            0f
        } else super.getTransitionMix(cur, next)
    }

    protected override fun getTrackTimeScale(trackIndex: Int, name: String): Float {
        // "walk/start" always plays at three quarters of normal speed, whatever the base class
        // would return.
        return if (name == "walk/start") {
            0.75f
        } else {
            super.getTrackTimeScale(trackIndex, name)
        }
    }

    override fun onActorStart() {
        super.onActorStart()
        pigActor.runWhenLoaded {  }

    }

    /*
     * The scenes (sunbathe, sled, workout, swimming) under their own names: the hook that
     * queues a scene's first commands (WalkingActor's onEnter), the head track's base-clip check,
     * the actor's parent.
     */
    override fun onEnter() {
        // The order is fixed: super, then setUpActor, setupActor, setupScene, startSled, onLoad
        // and enter. SledGrandpaActor queues its first commands in startSled, so they come after
        // every setup hook.
        super.onEnter()
        setUpActor()
        setupActor()
        setupScene()
        startSled()
        onLoad()
        enter()
    }

    /** The kite's name for the hook. */
    protected open fun enter() {}

    protected open fun onLoad() {}

    /** After onEnter, before the first command: the apple tree queues its shakes here. */
    override fun onStart() = playShakeSequence()

    protected open fun playShakeSequence() {}

    protected open fun setupScene() {}

    protected open fun setUpActor() {}

    protected open fun setupActor() {}

    protected open fun startSled() {}

    override fun shouldTrackHead(baseAnim: String): Boolean = isBaseAnimAllowed(baseAnim)

    protected open fun isBaseAnimAllowed(baseAnim: String): Boolean = super.shouldTrackHead(baseAnim)

    /**
     * SledGrandpaActor uses this to turn global screen points into the parent's local coordinates.
     */
    protected val parentContainer: rs.lib.mp.pixi.Container get() = actor.requireParent()

    /** Each tick (updateFrame), and when the scene has finished (initialize), under the mow's names. */
    protected open fun update(dt: Long) {}

    protected open fun onDispose() {}

    /**
     * The JvmName annotations keep these functions' JVM names apart from the getters of the
     * stateParam and facingDirection properties.
     */
    @JvmName("getStateParamFn") protected fun getStateParam(): Int = stateParam
    @JvmName("getFacingDirectionFn") protected fun getFacingDirection(): Int = facingDirection

    companion object
}
