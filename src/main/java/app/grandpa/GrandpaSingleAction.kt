/*
 * Plays one short grandpa scene chosen by actionId, which is added to FIST to give a command code.
 * The fist, gun, peep out and candle scenes are queued on their own. In those scenes setState puts
 * the hidden actor beside node 2 and starts both a Spine clip and a matching scene-animator clip.
 * updateFrame hides the actor again and calls enterEndRoom(3) when track 0 ends. Any other code
 * walks a found route to a target node, runs the action there and walks the same nodes back.
 */
package app.grandpa

import app.actor.SpineActor
import color.ColorTransformUtil
import color.ColorUtil
import app.core.DebugFlags
import geom.Color
import math.MathUtil
import math.RgbaColor
import math.Vector2
import rs.core.log

class GrandpaSingleAction(
    controller: SceneController,
    actor: SpineActor,
    private val actionId: Int,
    mode: Int = 0
) : GrandpaHomeActor("grandpa_single_action", controller, actor, mode) {
    /**
     * Indexed by cmd - FIST, so FIST picks the first entry, FEED_CHICKEN the second and GUN (2003)
     * the fourth.
     */
    private val animations = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )

    override fun setState(cmd: Int, index: Int) {
        if (DebugFlags.enabled && isDebug) {
            log("===${actor.getName()}.setState(${getCmdName(cmd)}, $index)")
        }
        if (cmd < 2000) {
            super.setState(cmd, index)
        } else {
            currentState = cmd
            stateParam = index
            when (cmd) {
                FIST, GUN, PEEP_OUT, PEEP_OUT_CANDLE -> {
                    // Scene spot relative to node 2: x minus 65, y set to -7, z plus 2, facing
                    // direction 2.
                    val position = routeGraph.getNode(2).position
                    actor.setWorldX(position.values[0] - 65f)
                    actor.setWorldY(-7f)
                    actor.setWorldZ(position.values[1] + 2f)
                    setFacingDirection(2)
                    stopWalking()
                    actor.setVisible(true)
                    animationNames[0] = ""
                    playAnimation(0, animations[cmd - FIST], false)

                    // Each scene has its own scene-animator clip, and FIST takes the else branch.
                    val particles = when (cmd) {
                        GUN -> "go out with a gun"
                        PEEP_OUT -> "peep_out"
                        PEEP_OUT_CANDLE -> "peep_out_candle"
                        else -> "shake one's fist"
                    }
                    worldModel.sceneAnimator.setAnimation(particles, this.playbackSpeed)
                    // A looping "idle" is queued to follow the one-shot scene clip.
                    worldModel.sceneAnimator.addAnimation("idle", this.playbackSpeed, true)

                    val velocity = velocity
                    val vect = Vector2(0f)
                    velocity.values[0] = vect.values[0]
                    velocity.values[2] = vect.values[1]
                }
                FEED_CHICKEN -> {
                    // Rearmed on each entry, so updateFrame feeds once per play; onInit queues
                    // this command twice, giving two feeds.
                    pendingFire = true
                    playAnimation(0, animations[cmd - FIST], false)
                }
            }
        }
    }

    override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
        when {
            walkAnim in animations -> {
                return "rotation/0"
            }
            else -> {
                return super.getRotationAnimation(walkAnim, z)
            }
        }
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // The four scene clips get a mix of 0, so they cut in without blending.
        if (next == animations[0] || next == animations[3] || next == animations[4] || next == animations[5]) return 0f

        return super.getTransitionMix(cur, next)
    }

    override fun onCommandsEmpty() {
        // Adds nothing, so the routine ends once its queued commands run out.
        return
    }

    public override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            FIST -> "FIST"
            FEED_CHICKEN -> "FEED_CHICKEN"
            GUN -> "GUN"
            PEEP_OUT -> "PEEP OUT"
            PEEP_OUT_CANDLE -> "PEEP OUT CANDLE"

            else -> super.getCmdName(cmd)
        }
    }

    override fun onInit() {
        // Starts hidden at node 2, z offset by 2.
        val position = routeGraph.getNode(2).position
        actor.setWorldX(position.values[0])
        actor.setWorldZ(position.values[1] + 2)
        actor.setVisible(false)

        // Candidate destinations for any action that is neither a scene nor FEED_CHICKEN.
        val route = listOf(
            9,
            0,
            1,
            3
        )
        // e.g. actionId 1 gives 2001, FEED_CHICKEN.
        val selCmd = actionId + FIST

        addCmd(1001, 0)
        addCmd(1002, 0)

        if (setOf(FIST, GUN, PEEP_OUT, PEEP_OUT_CANDLE).contains(selCmd)) {
            addCmd(selCmd, 0)
        } else {
            val location = (route).random()
            // Feeding always goes to node 20.
            val target = if (selCmd == FEED_CHICKEN) 20 else location
            val path = this.routeGraph.findPath(this.worldPos, target)

            addCmd(18)
            addCmd(501)
            // Index 0 is skipped going out and the last index coming back, so path [2, 7, 20]
            // gives moves 7, 20, action, 7, 2. A path of one node or none queues no moves.
            for (u in 1..path.size - 1) {
                addCmd(1, path[u])
            }
            addCmd(selCmd)
            if (selCmd == FEED_CHICKEN) addCmd(selCmd)
            for (v in (0..<path.size - 1).reversed()) {
                addCmd(1, path[v])
            }
            addCmd(18)
            addCmd(500, 0)
        }
        // Queued for every action.
        addCmd(5, 0)
        super.onInit()
    }

    /**
     * Starts true; setState(FEED_CHICKEN) rearms it.
     */
    private var pendingFire = true;
    override fun updateFrame(ms: Long) {
        super.updateFrame(ms)
        val s = ms * 0.001f
        when(currentState) {
            FIST, GUN, PEEP_OUT -> {
                val entry = trackEntries[0]
                // A missing or finished track ends the scene: the actor goes back to node 2 at
                // ground level, hidden, then enterEndRoom(3).
                if (entry == null || entry.isComplete()) {
                    val position = routeGraph.getNode(2).position
                    actor.setWorldX(position.values[0])
                    actor.setWorldY(0f)
                    actor.setWorldZ(position.values[1])
                    actor.setVisible(false)
                    enterEndRoom(3)
                }
            }
            FEED_CHICKEN -> {
                val entry = trackEntries[0]
                // Fires once past 15% of the clip; e.g. 0.3 s into 2 s gives exactly 0.15, which
                // is not yet enough.
                if (pendingFire && entry != null && entry.getTrackTime() / entry.getTrackDuration() > 0.15f) {
                    worldModel.chickens.feed(25)
                    pendingFire = false
                }
                updateSequenceAnimActor(0, s)
            }
            PEEP_OUT_CANDLE -> {
                val entry = trackEntries[0]
                // With no track the scene ends at once, without moving or hiding the actor.
                if (entry == null) {
                    enterEndRoom(3)
                    return
                }

                if (entry.isComplete()) {
                    val position = routeGraph.getNode(2).position
                    actor.setWorldX(position.values[0])
                    actor.setWorldY(0f)
                    actor.setWorldZ(position.values[1])
                    actor.setVisible(false)
                    // Also clears the candle lighting applied below.
                    resetColorTransform()
                    enterEndRoom(3)
                    return
                }
                // Progress through the clip, 0 to 1.
                val trackTime = entry.getTrackTime() / entry.getTrackDuration()

                // The first factor fades in over the opening 0.118 of the clip. The second, with
                // its edges swapped, fades out past 0.895, so alpha is full in between.
                val alpha = MathUtil.smoothStep(trackTime, 0f, 0.11818182f) * MathUtil.smoothStep(trackTime, 1f, 0.8954545f)
                val duration = 30f
                val beyondDuration = 0.25f
                // The flicker multiplier derives from elapsed time and scales the light's alpha.
                val fadeOutMultiplier = ColorUtil.flicker(elapsed, duration, beyondDuration)

                // Orange candle light whose alpha carries both the fade and the flicker.
                val lightColor = RgbaColor(1f, 0.6f, 0.1f, alpha * fadeOutMultiplier)

                val luminance = ColorUtil.luminance(landscape.lightModel.color.value)
                val requestColorTransform = spine.requestColorTransform()
                // Copied before scene light is applied, so distL stays unlit.
                val distL = ColorTransformUtil.copy(requestColorTransform)
                landscape.lightModel.applyLight(requestColorTransform, actor.getDistanceMeters(), "light")
                // The body is lit by the scene and tinted by the candle colour at half its alpha.
                // It is then interpolated with the unlit copy by the scene light's luminance.
                spine.setColorTransform(ColorTransformUtil.interpolate(ColorTransformUtil.tint(requestColorTransform, RgbaColor(Color(lightColor.values[0], lightColor.values[1], lightColor.values[2]) * lightColor.values[3] * 0.5f, 1f)), distL, luminance))
                spine.applyColorTransform()
                // Candle and flame slots get a uniform 1.75 tint at the candle alpha. The glare
                // slot gets the candle colour times 1.75 at 0.6 of that alpha.
                val candleTransform = ColorTransformUtil.tint(requestColorTransform, RgbaColor(Color(1.75f), lightColor.values[3]))
                spine.setSlotColorTransform("candle", candleTransform, true)
                spine.setSlotColorTransform("flame", ColorTransformUtil.tint(requestColorTransform, RgbaColor(Color(1.75f), lightColor.values[3])), true)
                val glareTransform = ColorTransformUtil.tint(requestColorTransform, RgbaColor(Color(lightColor.values[0], lightColor.values[1], lightColor.values[2]) * 1.75f, lightColor.values[3] * 0.6f))
                spine.setSlotColorTransform("fx_0003_glare_2", glareTransform, true)
            }
        }
    }

    /**
     * Each code equals FIST plus the index of its clip in animations.
     */
    companion object {
        @Suppress("ConstPropertyName")
        const val FIST = 2000

        @Suppress("ConstPropertyName")
        const val FEED_CHICKEN = 2001

        @Suppress("ConstPropertyName")
        const val GUN = 2003

        @Suppress("ConstPropertyName")
        const val PEEP_OUT = 2004

        @Suppress("ConstPropertyName")
        const val PEEP_OUT_CANDLE = 2005
    }
}
