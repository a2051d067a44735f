package horse

import app.scene.HomeLandscape
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart

/**
 * Issue #12: the "horse" action sends the horse out; it walks, and after its time (two minutes of
 * frames) it has left and the controller knows it is back.
 */
class HorseActionTest : AppStart(firstStart = false) {

    @Test
    fun theHorseActionSendsTheHorseOutAndItIsBackAfterItsTime() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val village = win.glView.landscapeHost.landscape as HomeLandscape
        val horse = village.life.horseActor
        device.runUntil { horse.getScript() is HorseController }
        val controller = horse.getScript() as HorseController
        var handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("horse") }
        device.runUntil { handled }
        assertTrue(controller.isWalking())
        val startX = horse.worldX
        var seen = false
        var moved = false
        // Two minutes of frames go faster: each post runs 250 more frames of the last frame's length.
        val ticker = village.renderer.ticker
        var burstDone = true
        var burstMs = 0L
        val wallStart = System.currentTimeMillis()
        device.runUntil(120.0) {
            if (burstDone) {
                burstDone = false
                win.glThreadController.post {
                    repeat(250) {
                        if (controller.isWalking() && ticker.deltaMs > 0) {
                            burstMs += ticker.deltaMs
                            ticker.onTick.dispatch()
                        }
                        seen = seen || horse.isVisible()
                        moved = moved || horse.worldX != startX
                    }
                    burstDone = true
                }
            }
            !controller.isWalking()
        }
        assertTrue("the horse came out", seen)
        assertTrue("the horse walked", moved)
        assertFalse(horse.isVisible())
        // It left after its two minutes, not before (the frames between the posts run at most in real time).
        assertTrue(burstMs + System.currentTimeMillis() - wallStart >= 120_000)
    }
}
