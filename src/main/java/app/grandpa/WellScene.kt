/*
 * Plays a fixed well errand: the grandpa starts hidden on node 2, walks to node 33, takes water
 * and returns from 33 to 2 before the closing commands. All of this is queued in onStart, so
 * chooseNextAction adds nothing. During the take-water command, the well's own spine animation
 * starts with it, and its track time is copied from the grandpa's track each frame. When the
 * grandpa's track finishes, queueTransition(3) moves on. The movement, speed and home hooks swap
 * in well-specific animations.
 */
package app.grandpa

import math.Vector2
import rs.core.p
import rs.lib.mp.spine.SpineObject
import app.core.DebugFlags
import app.actor.SpineActor

class WellScene(controller: SceneController, actor: SpineActor, endingIndex: Int = 0): GrandpaHomeActor("grandpa_well", controller, actor, endingIndex) {

    init {
        motionCompletionMargin = 0f
    }
    private val spine: SpineObject
    get() = wellActor.spineObject

    private val wellActor: SpineActor
        get() = container.getChildByName("well_spn") as SpineActor

    override fun homeOutAnimations(toFront: Boolean): Pair<String, String> {
        facingDirection = 1
        setCollisionEnabled()
        // Throws IllegalArgumentException when toFront is false, so callers must ask for the front
        // exit.
        require(toFront)
        return Pair(if (toFront) "well/home_out" else "", "open_home_out")
    }

    override fun setState(cmd: Int, params: Int) {
        if (DebugFlags.enabled && isDebug) p("===${actor.name}.setState(${getCmdName(cmd)}, $params)")
        if (cmd < 2000) {
            super.setState(cmd, params)
            return
        }
        currentState = cmd
        stateParam = params
        when (cmd) {
            Action -> {
                startAnimation(0, "well/take_water")
                // Starts the well's own animation on its track 0 alongside the grandpa's
                // take_water.
                spine.setAnimation(0, "animation", false, false)
                val zero = Vector2(0f)
                // Velocity is zeroed so the grandpa stands still while drawing water.
                velocity.x = zero.x
                velocity.z = zero.y
            }
        }

    }
    override fun getMoveSpeed(): Float {
        val entry = characterSpine.state.getCurrent(0)
        // A well walk animation on track 0 moves at walkSpeed times speedMultiplier, any other
        // named animation uses the base speed, and no current entry gives 0.
        entry?.animationName?.let {
            return if (it.startsWith("well/") && it.contains("walk")) walkSpeed * speedMultiplier else super.getMoveSpeed()
        }
        return 0f
    }
    override fun getTransitionMix(cur: String, next: String): Float {
        // home_out starts without blending, and home_in_45 blends over 0.25.
        if (next.contains("home_out")) return 0f
        if (next.contains("home_in_45")) return 0.25f
        return super.getTransitionMix(cur, next)
    }
    override fun chooseNextAction() {
        return
    }

    override fun pickSceneIndex(): Int {
        return 0
    }

    override fun getCmdName(value: Int): String = when(value) {
        Action -> "TAKE_WATER"
        else -> super.getCmdName(value)
    }

    override fun onStart() {
        // The actor starts on node 2, hidden and 2 units further in z.
        var p = getRouteGraph().getNode(2).worldPosition
        actor.worldX = p.x
        actor.worldZ = p.y + 2f
        actor.visible = false
        addCmd(1001, 0)
        addCmd(1002, 0)
        val testHome = testFlag(1)
        // With test flag 1 the actor skips the walk out and starts at node 33.
        if (testHome) {
            p = getRouteGraph().getNode(33).worldPosition
            actor.worldX = p.x
            actor.worldZ = p.y
        }
        else {
            addCmdAfter(18)
            addCmd(501, 1)
            addRouteNodes(2, 33)
        }
        // Both branches meet here: take water, then return from 33 to 2 and close.
        addCmd(Action, 0)
        addRouteNodes(33, 2)
        addCmdAfter(18)
        addCmd(500, 0)
        addCmd(5, 0)
        super.onStart()
    }
    override fun updateFrame(ms: Long) {
        super.updateFrame(ms)
        when (currentState) {
            Action -> {
                // keep the well animation in step with the character's track
                val originTrackEntry = trackEntries[0]
                val timeTrack = spine.state.getCurrent(0)
                if (originTrackEntry != null  && timeTrack != null) {
                    // Copying trackTime keeps the well and grandpa animations frame-aligned.
                    timeTrack.trackTime = originTrackEntry.trackTime
                }
                // A missing entry also counts as finished, so this state cannot stall.
                if (originTrackEntry == null || originTrackEntry.isComplete) {
                    queueTransition(3)
                }
            }
        }
    }

    override fun resolveMoveAnim(speed: Float, diagonal: Boolean): String {
        var a: String
        // For walking: straight below speed 20 uses the empty bucket, and straight at 20 or more
        // uses diagonal_walk_from_45. Diagonal at 20 or more uses diagonal_walk_45, and diagonal
        // below 20 uses the full bucket unless facing direction 1. Speed 25 on a diagonal gives
        // well/diagonal_walk_45.
        if (moveType == "walk") {
            a = "well/walk_empty_bucket"
            if (diagonal) {
                if (speed < 20) {
                    if (facingDirection != 1) a = "well/walk_full_bucket"
                }
                else a = "well/diagonal_walk_45"
            }
            else if (!(speed < 20)) {
                a = "well/diagonal_walk_from_45"
            }
        }
        else a = super.resolveMoveAnim(speed, diagonal)
        return a
    }

    override fun getHomeInAnimation(stage: Int): Pair<String, String> {
        // stage is ignored; the well home-in pair is always returned.
        return Pair("well/home_in_45", "open_home_in_well")
    }

    companion object {
        const val Action = 2000
    }
}
