/*
 * Plays one looping animation, given by name, as the grandpa's whole behaviour. onInit queues two
 * setup commands and RUN_ANIM, and setState starts the clip on track 0 when RUN_ANIM comes up.
 * Codes below 2000 go to GrandpaHomeActor. For "sleigh/idle" the head also varies at random, with
 * long head blend times.
 */
package app.grandpa

import app.actor.SpineActor
import app.mood.MoodAnimations
import app.scene.CharacterActor
import app.core.DebugFlags
import math.MathUtil
import rs.core.log

class GrandpaSingleAnimation(
    controller: SceneController,
    actor: SpineActor,
    private val animation: String,
    mode: Int
) :
    GrandpaHomeActor("grandpa_single_animation", controller, actor, mode) {
    private val idleAnims = arrayOf("sleigh/idle")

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
                RUN_ANIM -> {
                    playAnimation(0, animation, true)
                }
            }
        }
    }

    override fun onCommandsEmpty() {
        // Adds nothing, so after RUN_ANIM the clip keeps looping.
        return
    }

    public override fun getCmdName(cmd: Int): String {
        return when (cmd) {
            RUN_ANIM -> "RUN_ANIM"
            else -> super.getCmdName(cmd)
        }
    }

    override fun onInit() {
        addCmd(1001)
        addCmd(1002)
        addCmd(RUN_ANIM)
        if (animation == idleAnims[0]) {
            setHeadVariation(CharacterActor.HeadVariation.RANDOM_FORWARD)
        }
        super.onInit()
    }

    override fun headBlendTime(headAnim: String): Float {
        // Only for "sleigh/idle": head clip headAnimations[1] or "head" blends over a random 7 to
        // 14, any other head clip over 1. Other animations keep the base time.
        if (animation == idleAnims[0]) {
            if (headAnim == MoodAnimations.headAnimations[1] || headAnim == "head") return MathUtil.randomFloat(7f, 14f)
            return 1f
        }
        return super.headBlendTime(headAnim)
    }

    companion object {
        const val RUN_ANIM = 2000
    }
}
