/*
 * Runs a grandpa's swimming scene, in a duck form or a plain form, as a queue of numeric commands.
 * setupScene queues the walk to the water and onCommandsEmpty queues the swimming routine.
 * setState starts each command's animations and targets, and updateFrame drives that command each
 * frame until advanceTrack(3) moves to the next one. Codes below 2000 go to the superclass and
 * codes from 2000 up are handled here. Two splash actors made in onActorStart follow the grandpa
 * through jumps, dives and swims, and a "rain" event rebuilds the queue to bring him ashore.
 */
package app.grandpa

import app.actor.SpineActor
import app.core.AppContext
import app.core.DebugFlags
import events.EventBus as EventDispatcher
import math.Vector2
import app.mood.MoodIndicator
import sound.SoundEffect as SoundAsset
import kotlin.math.roundToInt
import rs.core.p
import rs.lib.mp.spine.SpineObject

/**
 * isDuck picks the duck animation set and command list, and mood sets how many swim loops run and
 * how long the random waits last.
 */
class GrandpaSwimming(
    controller: SceneController,
    actor: SpineActor,
    private val isDuck: Boolean,
    private val mood: MoodIndicator,
    i: Int = 0
) : GrandpaHomeActor("grandpa_swimming", controller, actor, i), EventDispatcher.EventListener {

    /**
     * Absolute x that a swim aims for: the x of route node 18 plus the command value (scaled for
     * SWIM, unscaled for the duck commands).
     */
    private var swimTargetX = 0f
    /**
     * Signed gap from the actor to swimTargetX at the moment the swim starts; its sign sets the
     * direction, and when it is zero no arrival check in updateFrame can pass.
     */
    private var swimDistance = 0f
    /**
     * Set by 2010 and 2011; while it is non-null it replaces the direction animation and sets the
     * speed in getTrackSpeed.
     */
    private var modeAnimation: String? = null

    private fun getSplashActor(): SpineObject {
        return splashActor.spineObject
    }

    private fun getSplashLoopActor(): SpineObject {
        return splashLoopActor.spineObject
    }
    /**
     * lateinit: any state that touches these before onActorStart has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var splashActor: SpineActor
    private lateinit var splashLoopActor: SpineActor
    /**
     * Assigned in setupScene; JUMP reads it, so setupScene must run before the first JUMP.
     */
    private lateinit var splashSound: SoundAsset

    override fun onActorStart() {
        super.onActorStart()
        splashActor = createSpineActor("water_pluh", "animation", 0.78124994f)
        splashLoopActor = createSpineActor("water_splash", "animation", 0.23437499f)
        splashActor.name = "splash"
        splashLoopActor.name = "splash_loop"
    }

    /**
     * Dispatches on the active command code; dt arrives in milliseconds and dt1 is seconds, for
     * example 16 ms gives 0.016.
     */
    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        val dt1 = dt * 0.001f
        when (this.getState2()) {
            2000 -> {
                if (this.isDuck) {
                    // During the jump the duck keeps a forward push of walkSpeed ×
                    // speedMultiplier, while the plain form is pushed toward zero velocity.
                    applyForce(Vector2(this.walkSpeed * this.speedMultiplier, 0.0f), 2.0f, dt1)
                } else {
                    applyForce(Vector2(0.0f), 2.0f, dt1)
                }
                val te = this.trackEntries[0]
                // The != false test is true when the entry is null or complete, so a missing track
                // entry also ends the jump.
                if (te?.isComplete != false) {
                    if (!this.isDuck) {
                        val mat = this.actor
                        // The actor is shifted forward by a fixed amount when the jump ends, and
                        // the splash is placed at the new x at water height 10 and made visible.
                        mat.worldX += 164.06248f
                        this.splashActor.worldX = mat.worldX
                        this.splashActor.worldY = 10.0f
                        this.splashActor.worldZ = mat.worldZ
                        this.splashActor.visible = true
                        getSplashActor().setAnimation(0, "animation", false, false)
                    }
                    advanceTrack(3)
                }
            }

            // SURFACE, DIVE and TRY_WATER keep the looping splash hidden through alpha 0 and end
            // when track 0 completes or is missing.
            2001, 2004, 2007 -> {
                this.getSplashLoopActor().alpha = 0f
                val te2 = this.trackEntries[0]
                if (te2?.isComplete != false) {
                    advanceTrack(3)
                }
            }

            2002 -> {
                // The timer loses at most 50 ms per frame, so one long frame cannot skip the idle;
                // for example a 200 ms frame subtracts only 50.
                this.timer -= minOf(50L, dt)
                if (this.timer <= 0L) {
                    advanceTrack(3)
                }
            }

            2003 -> {
                // Constant-speed swim in the direction of swimDistance; with dt1 = 0.016 and
                // multiplier 1 the actor moves 50 × 1.5624999 × 0.016 ≈ 1.25 units per frame.
                this.actor.worldX += Math.signum(this.swimDistance) * dt1 * 50f * 1.5624999f * this.speedMultiplier
                // The looping splash trails 35 scaled units behind the actor, on the side opposite
                // the swim direction.
                this.splashLoopActor.worldX = this.actor.worldX - Math.signum(this.swimDistance) * 35f * 1.5624999f
                this.splashLoopActor.worldZ = this.actor.worldZ
                // The swim ends once the actor reaches or passes the target; the forward case
                // hides the loop actor, and the backward case sets its alpha to 0 but leaves it
                // visible.
                if (this.swimDistance > 0f) {
                    if (this.actor.worldX >= this.swimTargetX) {
                        advanceTrack(3)
                        this.splashLoopActor.visible = false
                    }
                } else if (this.swimDistance < 0f && this.actor.worldX <= this.swimTargetX) {
                    advanceTrack(3)
                    getSplashLoopActor().alpha = 0f
                }
            }

            // The actor drifts left only while get_out_of_water is current, not during the queued
            // shake, and this state advances only on a non-null, complete entry.
            2005 -> {
                val animationName = this.spine.state.getCurrent(0)?.animationName
                if (animationName == "swimming/get_out_of_water") {
                    this.actor.worldX -= dt1 * 33.0f * 1.5624999f
                }
                val trackEntry = this.trackEntries[0]
                if (trackEntry != null && trackEntry.isComplete) {
                    advanceTrack(3)
                }
            }

            // With no track entry the state advances at once; otherwise z drops to 455 after one
            // second of track time, below the 457 set in setState.
            2008 -> {
                val track = this.trackEntries[0]
                if (track == null) {
                    advanceTrack(3)
                } else {
                    if (track.trackTime > 1f) {
                        this.actor.worldZ = 455f
                    }
                    // trackTime > total − 0.6 is the same as less than 0.6 s remaining; for a 2.0
                    // s animation it advances at 1.4 s, before the home-out run ends.
                    val totalTime = track.trackTime + track.trackRemainingTime
                    if (track.isComplete || track.trackTime > totalTime - 0.6f) {
                        advanceTrack(3)
                    }
                }
            }

            // The push is 2.5 × speedMultiplier, signed by swim direction, and the arrival checks
            // match SWIM.
            2012 -> {
                this.applyForce(
                    Vector2(this.speedMultiplier * 2.5f * Math.signum(this.swimDistance), 0.0f),
                    2.0f, dt1
                )
                if (this.swimDistance > 0.0f) {
                    if (this.actor.worldX >= this.swimTargetX) {
                        advanceTrack(3)
                    }
                } else if (this.swimDistance < 0.0f && this.actor.worldX <= this.swimTargetX) {
                    advanceTrack(3)
                }
            }

            // DUCK_SLIDE pushes toward zero and ends at the target or once horizontal speed falls
            // below 0.1 in magnitude, so a slide that stops early still advances.
            2013 -> {
                this.applyForce(Vector2(0.0f), 0.3f, dt1)
                if ((this.swimDistance > 0f && this.actor.worldX >= this.swimTargetX) ||
                    (this.swimDistance < 0f && this.actor.worldX <= this.swimTargetX) ||
                    Math.abs(this.velocity.values[0]) < 0.1f) {
                    advanceTrack(3)
                }
            }

            // DUCK_FLIP has no exit of its own here; setState(3, 0), called after the rotation, is
            // what ends it.
            2014 -> {
                this.applyForce(Vector2(0.0f), 0.2f, dt1)
            }

            2015 -> {
                val animationName2 = this.spine.state.getCurrent(0)?.animationName
                if (animationName2 == "duck/get_out_of_water") {
                    // The duck's walk ashore uses the raw 33, while COME_ASHORE scales the same
                    // speed by 1.5624999.
                    this.actor.worldX -= dt1 * 33f
                }
                val te3 = this.trackEntries[0]
                if (te3 != null && te3.isComplete) {
                    advanceTrack(3)
                }
            }

            2017 -> {
                // The mix time is 0.2 only for this stepTrack call and is restored right after, so
                // other states keep their own mix.
                val defaultMix = this.transitionTime
                this.transitionTime = 0.2f
                stepTrack(0, dt1)
                this.transitionTime = defaultMix
            }

            2016 -> {
                this.applyForce(Vector2(0.0f), 0.3f, dt1)
                if ((this.swimDistance > 0f && this.actor.worldX >= this.swimTargetX) ||
                    (this.swimDistance < 0f && this.actor.worldX <= this.swimTargetX) ||
                    Math.abs(this.velocity.values[0]) < 0.1f) {
                    advanceTrack(3)
                }
            }
        }
    }

    /**
     * Builds the whole swim routine whenever the queue runs dry: a JUMP, then a number of loops, a
     * way ashore, and closing commands.
     */
    override fun onCommandsEmpty() {
        addCmd(2000, 0)
        // Loop count is round(intensity × 5), at least 1; intensity 0.3 gives 1.5, which rounds to
        // 2, and intensity 0 gives 1.
        val clamp = (this.mood.intensity * 5.0f).roundToInt().coerceAtLeast(1)
        // Upper bound of the random waits below: waitFactor 0.5 gives 4500 + 6000 = 10500, so
        // nextInt(4000, 10500) draws from 4000..10499.
        val randomInt2 = ((9000 * this.mood.waitFactor).toInt() + 6000)
        val intRange = 0 until clamp
        // In the duck branch, each loop swims out to 350 and then either slides or sits back with
        // a wait, maybe quacks, and flips.
        for (i2 in intRange) {
            if (this.isDuck) {
                addCmd(2012, 350)
                if (this.random.nextBoolean()) {
                    addCmd(2013, 750)
                } else {
                    addCmd(2016, 750)
                    addCmd(4, this.random.nextInt(4000, randomInt2))
                }
                if (this.random.nextBoolean()) {
                    addCmd(2017, 0)
                }
                addCmd(2014, 0)
                // Every loop but the last swims on to 450 and flips back with value 1; the last
                // loop comes back to 350 and slides to 90, near node 18.
                if (i2 < clamp - 1) {
                    addCmd(2012, 450)
                    if (this.random.nextBoolean()) {
                        addCmd(2013, 200)
                    } else {
                        addCmd(2016, 200)
                        addCmd(4, this.random.nextInt(4000, randomInt2))
                    }
                    addCmd(2014, 1)
                } else {
                    addCmd(2012, 350)
                    addCmd(2013, 90)
                }
            } else {
                // In the plain branch, each loop surfaces, idles, swims to 550 and dives, then
                // does the same back toward 120.
                addCmd(4, this.random.nextInt(3000, 5000))
                addCmd(2001, 1)
                addCmd(2002, this.random.nextInt(1000, 5000))
                addCmd(2003, 550)
                addCmd(2004, 0)
                addCmd(4, this.random.nextInt(3000, 5000))
                addCmd(2001, 0)
                addCmd(2002, this.random.nextInt(1000, 5000))
                addCmd(2003, 120)
                addCmd(2004, 0)
            }
        }
        // The duck comes ashore directly, and the plain form waits 500, surfaces facing direction
        // 1 and then comes ashore.
        if (this.isDuck) {
            addCmd(2015, 0)
        } else {
            addCmd(4, 500)
            addCmd(2001, 0)
            addCmd(2005, 0)
        }
        // The same closing commands that handleRainEvent queues.
        addCmd(1, 2)
        addMoveCmd(18)
        addCmd(500, 0)
        addCmd(5, 0)
    }

    /**
     * Codes below 2000 go to the superclass; for the others currentState and stateParam are
     * recorded before the command's start actions run.
     */
    override fun setState(index: Int, value: Int) {
        if (DebugFlags.enabled && isDebug) {
            p("===${actor.name}.setState(${getCmdName(index)}, $value)")
        }
        if (index < 2000) {
            super.setState(index, value)
        } else {
            currentState = index
            this.stateParam = value
            when (index) {
                2000 -> {
                    val prefix = if (this.isDuck) "duck" else "swimming"
                    val startX: Float
                    val splashDelayFrames: Int
                    val soundDelayMs: Long
                    // If track 0's current name contains "run", the jump-after-run variant is
                    // used, with a shorter splash and sound delay.
                    if (this.animationNames[0].contains("run")) {
                        playAnimation(0, "$prefix/jump_after_run", false)
                        startX = 250.0f
                        splashDelayFrames = 35
                        soundDelayMs = 850L
                    } else {
                        playAnimation(0, "$prefix/jump_water", false)
                        startX = 280.0f
                        splashDelayFrames = 60
                        soundDelayMs = 1800L
                    }
                    // Only the duck places and triggers the splash from here; the plain form's
                    // splash is placed in updateFrame when the jump completes.
                    if (this.isDuck) {
                        this.splashActor.worldX = this.actor.worldX + startX
                        this.splashActor.worldY = 10.0f
                        this.splashActor.worldZ = this.actor.worldZ - 1f
                        // splash frames are counted at 30 per second
                        val delayMs = ((splashDelayFrames / 30f) * 1000L).toLong()
                        // checkNotNull throws IllegalStateException if no main-thread handler is
                        // available.
                        checkNotNull(AppContext.mainThread()).postDelayed({
                            // A scene that finished meanwhile (another action took the grandpa) has disposed its splash.
                            if (!isRunning) return@postDelayed
                            playSound(this.splashSound)
                            this.splashActor.visible = true
                            this.getSplashActor().state.clearTrack(0)
                            this.getSplashActor().state.setAnimation(0, "animation", false)
                        }, delayMs)
                    } else {
                        playSoundAfter(soundDelayMs, this.splashSound)
                    }
                }

                2001 -> {
                    // Value 1 faces direction 2 and any other value faces direction 1.
                    this.facingDirection = if (value == 1) 2 else 1
                    clearTracks()
                    playAnimation(0, "swimming/float", false)
                    this.splashActor.worldX = this.actor.worldX
                    this.splashActor.worldY = 10.0f
                    this.splashActor.worldZ = this.actor.worldZ - 1f
                    // A splash is started at the actor's position, one z unit behind it, without
                    // being made visible here.
                    this.getSplashActor().state.setAnimation(0, "animation2", false)
                }

                2002 -> {
                    this.timer = value.toLong()
                    playAnimation(0, "swimming/idle", true)
                }

                2003 -> {
                    // The offset is scaled, so SWIM 550 targets node 18's x plus about 859.4.
                    this.swimTargetX = this.routeGraph.getNode(18).position.values[0] +
                            value * 1.5624999f
                    this.swimDistance = this.swimTargetX - this.actor.worldX
                    playAnimation(0, "swimming/swim_start", true)
                    playAnimation(0, "swimming/swim", true, true)
                    // The loop splash starts at half alpha; SURFACE, DIVE and TRY_WATER set it to
                    // 0 in updateFrame.
                    this.getSplashLoopActor().setAnimation(0, "animation", true, false)
                    this.getSplashLoopActor().alpha = 0.5f
                    this.splashLoopActor.visible = true
                }

                2004 -> {
                    playAnimation(0, "swimming/dive", false)
                    this.splashActor.worldX = this.actor.worldX
                    this.splashActor.worldY = 10.0f
                    this.splashActor.worldZ = this.actor.worldZ - 1f
                    this.getSplashActor().state.clearTrack(0)
                    // The old splash track is cleared and the new splash is queued 0.6 s later, so
                    // it lands after the dive starts.
                    this.getSplashActor().state.addAnimation(0, "animation2", false, 0.6f)
                }

                2005 -> {
                    // Only the x and z velocity parts are zeroed, from Vector2(0) components 0 and
                    // 1; index 1 is left as it was.
                    this.velocity.values[0] = Vector2(0.0f).values[0]
                    this.velocity.values[2] = Vector2(0.0f).values[1]
                    playAnimation(0, "swimming/get_out_of_water", false)
                    playAnimation(0, "swimming/shake_after_water", false, true)
                }

                2007 -> {
                    if (this.random.nextBoolean()) {
                        playAnimation(0, "swimming/testing_water", false)
                    } else {
                        playAnimation(0, "swimming/testing_water2", false)
                    }
                }

                2008 -> {
                    this.facingDirection = 2
                    clearTracks()
                    // Puts the actor at node 2's x with z 457 and makes it visible, while the home
                    // object opens and then idles.
                    this.actor.worldX = this.routeGraph.getNode(2).position.values[0]
                    this.actor.worldY = 0.0f
                    this.actor.worldZ = 457.0f
                    this.actor.visible = true
                    playAnimation(0, "home_out/home_out_run", false)
                    this.worldModel.home.playAnimation("open_home_out_run", this.playbackSpeed)
                    this.worldModel.home.addAnimation("idle", this.playbackSpeed, true)
                }

                // The mode is set and the queue advances within this call, so these two states
                // take no frames.
                2010 -> {
                    this.actor.visible = true
                    this.startRunning()
                    this.modeAnimation = "duck/run"
                    advanceTrack(3)
                }

                2011 -> {
                    this.actor.visible = true
                    this.startWalking()
                    this.modeAnimation = "duck/walk"
                    advanceTrack(3)
                }

                2012 -> {
                    // Unlike SWIM, the duck's offset is not scaled: DUCK_SWIM 350 targets node
                    // 18's x plus 350.
                    this.swimTargetX = this.routeGraph.getNode(18).position.values[0] + value
                    this.swimDistance = this.swimTargetX - this.actor.worldX
                    playAnimation(0, "duck/swimming", true)
                }

                2013 -> {
                    this.swimTargetX = this.routeGraph.getNode(18).position.values[0] + value
                    this.swimDistance = this.swimTargetX - this.actor.worldX
                    playAnimation(0, "duck/swimming_idle", true)
                }

                // Value 1 faces direction 2, other values face direction 1; if the duck already
                // faces that way, the flip ends at once through super.setState(3, 0).
                2014 -> {
                    val nextDirection = if (value == 1) 2 else 1
                    if (this.facingDirection != nextDirection) {
                        this.facingDirection = nextDirection
                        val te2 = playAnimation(0, "duck/rotation", false)
                        // The rotation plays twice in a row, the second time with zero mix, and
                        // only after both complete is state 3 set.
                        te2?.runOnComplete {
                            clearTracks()
                            val te3 = playAnimation(
                                0,
                                "duck/rotation",
                                false,
                                false,
                                true
                            )
                            te3?.mixDuration = 0.0f
                            te3?.runOnComplete {
                                // setState(3, 0) runs as a later main-thread task rather than
                                // inside the completion callback.
                                this.landscape.mainThread.post {
                                    setState(3, 0)
                                }
                            }
                        }
                        // The return stops the flip from ending before the rotation chain
                        // finishes.
                        return
                    }
                    super.setState(3, 0)
                }

                2015 -> {
                    this.velocity.values[0] = Vector2(0.0f).values[0]
                    this.velocity.values[2] = Vector2(0.0f).values[1]
                    playAnimation(0, "duck/get_out_of_water", false)
                }

                2016 -> {
                    this.swimTargetX = this.routeGraph.getNode(18).position.values[0] + value
                    this.swimDistance = this.swimTargetX - this.actor.worldX
                    playAnimation(0, "duck/swimming_idle2", true)
                }

                2017 -> {
                    playAnimation(0, "duck/krya_krya", false)
                }
            }
        }
    }

    /**
     * Checks go by target name first, so any move into swimming/swim gets 0 whatever the source;
     * only swim → idle depends on both names.
     */
    override fun getTransitionMix(from: String, to: String): Float {
        if (to == "swimming/float") {
            return 0.0f
        }
        if (to == "swimming/swim_start") {
            return 0.2f
        }
        if (to == "swimming/swim") {
            return 0.0f
        }
        if (to == "swimming/run") {
            return 0.3f
        }
        if (from == "swimming/swim" && to == "swimming/idle") {
            return 0.5f
        }
        if (to == "duck/swimming_idle2") {
            return 0.8f
        }
        if (to.contains("home_out")) {
            return 0.0f
        }
        return super.getTransitionMix(from, to)
    }

    /**
     * With no current entry on track 0 the speed is 0; quacking plays at 0.1, and the mode
     * animation plays at runSpeed or at walkSpeed × speedMultiplier.
     */
    override fun getTrackSpeed(): Float {
            val trackEntry = this.spine.state.getCurrent(0)
            val animationName = trackEntry?.animationName
            if (animationName != null) {
                if (animationName == "duck/krya_krya") {
                    return 0.1f
                }
                if (animationName == this.modeAnimation) {
                    return if (animationName.contains("run")) this.runSpeed else this.walkSpeed * this.speedMultiplier
                }
                return super.getTrackSpeed()
            }
            return 0.0f
        }

    /**
     * These labels are used by the debug log in setState.
     */
    override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            2000 -> "JUMP"
            2001 -> "SURFACE"
            2002 -> "IDLE"
            2003 -> "SWIM"
            2004 -> "DIVE"
            2005 -> "COME_ASHORE"
            2007 -> "TRY_WATER"
            2008 -> "HOME_RUN_OUT"
            2010 -> "DUCK_SET_MODE_RUN"
            2011 -> "DUCK_SET_MODE_WALK"
            2012 -> "DUCK_SWIM"
            2013 -> "DUCK_SLIDE"
            2014 -> "DUCK_FLIP"
            2015 -> "DUCK_COME_ASHORE"
            2016 -> "DUCK_SIT_BACK"
            else -> super.getCmdName(cmd)
        }
    }

    /**
     * The grandpa starts hidden at node 2, just in front of it in z, the splash sound is loaded,
     * and the first commands are queued.
     */
    override fun setupScene() {
        this.actor.worldX = this.routeGraph.getNode(2).position.values[0]
        this.actor.worldZ = this.routeGraph.getNode(2).position.values[1] + 2.0f
        this.actor.visible = false
        this.splashSound = this.worldModel.soundManager.getSound("village/village_splash.ogg")
        addCmd(1001, 0)
        addCmd(1003, 0)
        // With test flag 1 the actor starts at node 18 facing direction 2, and each branch below
        // skips its approach moves.
        if (this.testFlag(1)) {
            this.actor.worldX = this.routeGraph.getNode(18).position.values[0]
            this.actor.worldZ = this.routeGraph.getNode(18).position.values[1] + 40
            this.facingDirection = 2
        }
        // There are four approach variants, by excitement and form; the excited duck runs (2010)
        // before switching to walk, and the excited plain grandpa leaves home with HOME_RUN_OUT.
        if (this.mood.isExcited) {
            if (this.isDuck) {
                if (!this.testFlag(1)) {
                    addMoveCmd(18)
                    addMoveCmd(501)
                    addCmd(2010, 0)
                    addCmd(13, 40)
                    addCmd(11, 18)
                }
                addCmd(2011, 0)
            } else {
                if (!this.testFlag(1)) {
                    addMoveCmd(18)
                    addCmd(2008, 0)
                    addCmd(9, 0)
                    addCmd(13, 40)
                    addCmd(11, 18)
                }
                addCmd(8, 0)
            }
        } else if (this.isDuck) {
            if (!this.testFlag(1)) {
                addMoveCmd(18)
                addMoveCmd(501)
                addCmd(2011, 0)
                addCmd(13, 40)
                addCmd(11, 18)
            }
            addCmd(2011, 0)
        } else {
            if (!this.testFlag(1)) {
                addMoveCmd(18)
                addMoveCmd(501)
                // A playful grandpa with nothing in hand gets one more superclass command, 1009.
                if (this.mood.isPlayful && !hasHandItem()) {
                    addCmd(1009, 0)
                }
                addCmd(8, 0)
                addCmd(12, 50)
                addCmd(13, 40)
                addCmd(11, 18)
            }
            addCmd(2007, 0)
        }
        super.setupScene()
        // The rain listener is added after super.setupScene and removed in initialize.
        this.timelineLayer.addListener("rain", this)
    }

    /**
     * The duck always uses scene index 0.
     */
    override fun pickSceneIndex(): Int {
        if (this.isDuck) {
            return 0
        }
        return super.pickSceneIndex()
    }

    override fun onEvent(event: Any) {
        // Any event that is not an EventMessage throws ClassCastException here.
        handleRainEvent(event as EventDispatcher.EventMessage)
    }

    fun handleRainEvent(event: EventDispatcher.EventMessage) {
        if (event.name == "rain") {
            // A grandpa already coming ashore ignores rain; in any other state the queue is
            // cleared and an exit is rebuilt.
            if (listOf(2005, 2015).contains(this.getState2())) {
                return
            }
            clearCommands()
            addCmd(8, 0)
            // JUMP and TRY_WATER are queued again, so the interrupted one plays through before the
            // exit.
            if (listOf(2000, 2007).contains(this.getState2())) {
                addCmd(this.getState2(), 0)
            }
            // Matches state 4 and every code from 2000 except 2007, 2008, 2010 and 2011, so a JUMP
            // in progress also gets the way back to shore.
            if (listOf(4).contains(this.getState2()) || (this.getState2() >= 2000 && !listOf(2007, 2008, 2010, 2011).contains(this.getState2()))) {
                if (this.isDuck) {
                    addCmd(2014, 0)
                    addCmd(2012, 90)
                    addCmd(2015, 0)
                } else {
                    // Example: rain during SWIM while facing 2 queues DIVE, SURFACE, SWIM 140,
                    // IDLE 500 and COME_ASHORE; while facing 1 the dive and surface are skipped.
                    if (this.getState2() != 2004 && this.getState2() != 4) {
                        if (this.facingDirection == 2) {
                            addCmd(2004, 0)
                            addCmd(2001, 0)
                        }
                    } else {
                        addCmd(2001, 0)
                    }
                    addCmd(2003, 140)
                    addCmd(2002, 500)
                    addCmd(2005, 0)
                }
            }
            addCmd(1, 2)
            addMoveCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
            // The queue moves on at once, so the current command is left without waiting for it to
            // finish.
            advanceTrack(3)
        }
    }

    override fun pickDirectionAnim(dirRad: Float, forTurn: Boolean): String {
        // While a mode animation is set it is used for every direction and turn.
        val modeAnimation = this.modeAnimation
        if (modeAnimation != null) {
            return modeAnimation
        }
        return super.pickDirectionAnim(dirRad, forTurn)
    }

    override fun getTrackTimeScale(trackIndex: Int, animationName: String): Float {
        // The four looping swim animations use animationSpeed2 instead of the superclass
        // timescale.
        if (animationName == "duck/swimming" || animationName == "duck/swimming_idle" || animationName == "swimming/swim" || animationName == "duck/swimming_idle2") {
            return this.animationSpeed2
        }
        return super.getTrackTimeScale(trackIndex, animationName)
    }

    /**
     * Taken once at construction as the inverse of playbackSpeed; playbackSpeed 2 gives 0.5.
     */
    private var animationSpeed2: Float = 1.0f / playbackSpeed
    override fun getHomeInAnimation(targetSide: Int): Pair<String, String> {
        // Pairs hold the grandpa's animation and the home object's animation.
        if (this.isDuck) {
            return Pair("duck/home_in", "open_home_in")
        }
        return super.getHomeInAnimation(targetSide)
    }

    override fun homeOutAnimations(randomAnimation: Boolean): Pair<String, String> {
        if (this.isDuck) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.homeOutAnimations(randomAnimation)
    }

    /**
     * Removes the rain listener and disposes both splash actors, so no state that uses them may
     * run afterward.
     */
    override fun initialize() {
        super.initialize()
        this.timelineLayer.removeListener(this)
        this.splashActor.dispose()
        this.splashLoopActor.dispose()
    }

    companion object
}
