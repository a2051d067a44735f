package app.grandpa

import math.MathUtil
import rs.lib.mp.spine.SpineObject

/**
 * The snowman's own life once built: it blinks and turns its head now and then (moved out of
 * GrandpaSnowman, which builds it, so the village can start it on a snowman it finds built).
 */
object SnowmanScript {
    val partAnimations = arrayOf(
        "part_1", // 0
        "part_2", // 1
        "part_3", // 2
        "snow_appear", // 3
        "eye/blink", // 4
        "head/to_left", // 5
        "head/to_right" // 6
    )

    fun blink(o: SpineObject) {
        val delay = MathUtil.randomBetween(1.5f, 4f)
        // This re-queues itself on completion, blinking on track 1 every 1.5 to 4 seconds.
        o.state.addAnimation(1, partAnimations[4], false, delay).runOnComplete {
            blink(o)
        }
    }

    fun setupEvents(o: SpineObject) = blink(o)

    fun setupSkin(o: SpineObject) = turnHead(o)

    fun turnHead(o: SpineObject) {
        val delay = MathUtil.randomBetween(4f, 6f)
        val nextTrack = o.state.getCurrent(2)
        // Turns alternate on track 2: after to_right comes to_left, and otherwise to_right,
        // including when the track is empty.
        val nextAnim = partAnimations[if (nextTrack?.animationName == partAnimations[6]) 5 else 6]
        o.state.addAnimation(2, nextAnim, false, delay).runOnComplete {
            turnHead(o)
        }
    }
}
