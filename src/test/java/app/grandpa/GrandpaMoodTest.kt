package app.grandpa

import app.scene.HomeLandscape
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart

/**
 * At mood level 0 the grandpa's script picks only the fist or the gun; the mood
 * changes as the village plays.
 */
class GrandpaMoodTest : AppStart(firstStart = false) {

    @Test
    fun atMoodLevelZeroOnlyTheFistOrTheGunIsPicked() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val village = win.glView.landscapeHost.landscape as HomeLandscape
        val grandpa = village.life.grandpaActor
        device.runUntil { grandpa.getScript() is SceneController }
        val controller = grandpa.getScript() as SceneController
        // The mood moves with the village's frames (it drifts towards its middle).
        val startMood = controller.getMoodState().value
        device.runFor(60.0)
        assertTrue(controller.getMoodState().value != startMood)

        val seen = HashSet<Int>()
        repeat(6) {
            var scene: GrandpaHomeActor? = null
            win.glThreadController.post {
                controller.getWalkerState().reduceMood(1f)
                controller.tryNextAction()
                scene = controller.getCurrentScript() as GrandpaHomeActor
            }
            device.runUntil { scene != null }
            val picked = scene as GrandpaSingleAction
            device.runUntil { picked.getStateId() >= GrandpaSingleAction.FIST }
            seen.add(picked.getStateId())
        }
        assertTrue(seen.toString(), seen.all { it == GrandpaSingleAction.FIST || it == GrandpaSingleAction.GUN })
    }
}
