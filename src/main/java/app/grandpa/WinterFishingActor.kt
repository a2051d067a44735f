/*
 * Runs grandpa's ice-fishing routine on top of GrandpaHomeActor by adding command 2000 (ACTION),
 * whose parameter picks one of the seven fishingAnimations. onStart queues the opening commands,
 * ending with the start, drill and second start actions. After that, onCommandsEmpty keeps
 * refilling the queue with idles and then a catch or junk, until elapsed passes 180 and the finish
 * sequence is queued. setState stores the random catch in caughtItem, and updateFrame reads it
 * back to make a gold fish glow.
 */
package app.grandpa

import app.actor.SpineActor
import color.ColorAnimation
import color.ColorTransformUtil
import app.core.DebugFlags
import light.applyLight
import math.ColorValue
import math.MathUtil
import math.Vector2
import rs.core.log

class WinterFishingActor(controller: SceneController, actor: SpineActor, i: Int) : GrandpaHomeActor("grandpa_winter_fishing", controller, actor, i) {
    private val fishingAnimations = arrayOf("winter_fishing/start", "winter_fishing/drill_hole", "winter_fishing/start_2", "winter_fishing/finish", "winter_fishing/idle", "winter_fishing/success", "winter_fishing/fail")
    /**
     * Speed for the fishing animations only, returned by getTrackTimeScale; it is fixed from
     * playbackSpeed when the actor is built.
     */
    private var frameScale = 1.0F / playbackSpeed
    /**
     * Set only by the success action; updateFrame compares it with the last fish name to choose
     * the glow.
     */
    private var caughtItem: String = ""

    override fun setState(state: Int, param: Int) {
        if (DebugFlags.verbose && isDebug()) log("===${sceneActor.name}.setState(" + getCmdName(state) + ", $param)")
        // These three slots are reset on every call, before the state check, so states below 2000
        // go through the same reset.
        spine.setAttachment("garbage", "")
        spine.setAttachment("fish", "")
        spine.setAttachment("fx_0003_glare_3", "")
        if (state < 2000) {
            super.setState(state, param)
            return
        }
        currentState = state
        stateParam = param
        // Only ACTION is handled here; other states of 2000 or more just record currentState and
        // stateParam.
        if (state == 2000) {
            // For ACTION the parameter indexes fishingAnimations, so it must stay between 0 and 6.
            playAnimation(0, fishingAnimations[stateParam], false)
            when (stateParam) {
                0 -> {
                    detachItem("bucket")
                }
                5 -> {
                    val items = fishNames
                    caughtItem = items.random()
                    spine.setAttachment("fish", caughtItem)
                    // fishNames ends with gold_fish, so this matches only the gold fish, which
                    // also gets the glare attachment.
                    if (caughtItem == items.last()) {
                        spine.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
                6 -> {
                    spine.setAttachment("garbage", junkItems.random())
                }
            }
        }
    }

    override fun getTransitionMix(cur: String, next: String): Float {
        // Start, success and fail get a mix of 0, so they replace the previous animation at once
        // instead of blending into it.
        if (listOf(fishingAnimations[0], fishingAnimations[5], fishingAnimations[6]).contains(next)) return 0f
        return super.getTransitionMix(cur, next)
    }

    override fun onCommandsEmpty() {
        // Past 180 the finish action (3) is queued, and the normal fishing loop is not queued
        // again.
        if (elapsed > 180f) {
            addCmd(2000, 3)
            addCmd(14, 2)
            pushCmd(18)
            pushCmd(500)
            pushCmd(5)
        } else {
            // idle a random number of times, then either catch a fish or pull out junk
            val it = random.nextInt(1, 3)
            if (it >= 0) {
                var i = 0
                while (true) {
                    addCmd(2000, 4)
                    if (i == it) break
                    i++
                }
            }
            // One draw in three ends the round with junk (6); the other two end with a fish (5).
            if (random.nextInt(3) == 0) {
                addCmd(2000, 6)
            } else {
                addCmd(2000, 5)
            }
        }
    }

    override fun getCmdName(i: Int): String {
        return when (i) {
            2000 -> "ACTION"
            else -> super.getCmdName(i)
        }
    }

    override fun onStart() {
        pushCmd(1001)
        pushCmd(1002)
        // With flag 1, the actor is placed straight at route node 18, using values[0] as X and
        // values[1] as Z, instead of having 18 and 501 pushed.
        if (testFlag(1)) {
            val point = routeGraph.getNode(18).position
            sceneActor.worldX = point.values[0]
            sceneActor.worldZ = point.values[1]
        } else {
            pushCmd(18)
            pushCmd(501)
        }
        addCmd(14, 40)
        addCmd(502, 0)
        addCmd(2000, 0)
        addCmd(2000, 1)
        addCmd(2000, 2)
        attachItem(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
        // The parent's onStart runs only after this class has queued its commands and attached the
        // bucket.
        super.onStart()
    }

    override fun updateFrame(timeMs: Long) {
        super.updateFrame(timeMs)
        val localAnimationTimeSeconds = timeMs/1000.0f
        // This checks state2, not currentState.
        if (state2 == 2000) {
            // the gold fish glows while it is shown
            if (stateParam == 5 && caughtItem == fishNames.last()) {
                // The times are frame counts at 30 per second: 64/30 ≈ 2.13 s, 185/30 ≈ 6.17 s and
                // 213/30 = 7.1 s, compared with track 0's trackTime.
                val eachWindow = 30f
                val fattenStartTime = 64/eachWindow
                val shadowFadeInTime = 185/eachWindow
                val shadowVisibleTime = 213/eachWindow
                // Track 0 must have an entry while the gold fish is shown; otherwise this throws.
                val e = trackEntries[0] ?: throw IllegalStateException("Required value was null.".toString())
                val trackTime = e.trackTime
                val f = ColorAnimation.pulse(elapsed, 60f, 0.5f)
                val t = ColorTransformUtil.copy(spine.requestColorTransform())
                landscape.context.applyLight(t, sceneActor.distanceMeters, "light")
                val shadowColor = ColorTransformUtil.multiply(t, ColorValue(1f, 1f, 1f, f))
                // Before about 6.17 s, the fish slot and the glare slot (at 0.75 of the fish
                // alpha) take the lit color with the pulsing alpha f.
                if (trackTime < shadowFadeInTime) {
                    val shadowLightColor = ColorTransformUtil.multiply(shadowColor, ColorValue(1f, 1f, 1f, 0.75f))
                    spine.setSlotColorTransform("fish", shadowColor, true)
                    spine.setSlotColorTransform("fx_0003_glare_3", shadowLightColor, true)
                }
                val t2 = MathUtil.progress(fattenStartTime, shadowVisibleTime, trackTime)
                val color = spine.requestColorTransform()
                val lightColor = ColorValue(1f, 0.9f, 0.3f, f * t2 * 0.5f)
                landscape.context.applyLight(color, sceneActor.distanceMeters, "ground")
                // A yellow tint is added in proportion to its alpha; at f = 1 and t2 = 1 the alpha
                // is 0.5, so red rises by 0.5, green by 0.45 and blue by 0.15.
                color[0] += lightColor.rgba[0] * lightColor.rgba[3]
                color[1] += lightColor.rgba[1] * lightColor.rgba[3]
                color[2] += lightColor.rgba[2] * lightColor.rgba[3]
                spine.applyColorTransform()
            }
            advanceTrack(0, localAnimationTimeSeconds) {
                // When the finish action (3) plays, the bucket is attached again through the
                // advanceTrack callback.
                if (stateParam == 3) {
                    attachItem(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
                }
            }
        }
    }

    override fun getTrackTimeScale(trackIndex: Int, animationName: String): Float {
        if (fishingAnimations.contains(animationName)) {
            return frameScale
        }
        return super.getTrackTimeScale(trackIndex, animationName)
    }

    override fun onActorStart() {
        super.onActorStart()
        // The bucket is a separate hidden SpineActor, added to worldModel's content once loaded,
        // and only if worldModel has not been disposed.
        val actor = SpineActor(landscape)
        actor.visible = false
        actor.name = "bucket"
        actor.setAssetName("grandpa")
        actor.atlasName = "grandpa"
        actor.setTextureNames(arrayOf("bucket.skel"))
        actor.animationName = "animation"
        actor.scale = 1.0f
        actor.runWhenLoaded { _ ->
            if (!worldModel.isDisposed) {
                worldModel.content.addChild(actor)
            }
        }
    }

    companion object {
        private val junkItems = listOf("banka", "boot", "cola")
        /**
         * Order matters: the last entry is the gold fish that setState and updateFrame test for.
         */
        private val fishNames = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
