package horse

import app.grandpa.SceneController
import app.scene.HomeLandscape
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart

/**
 * The "horse" action sends the horse out; it walks, and after its time (two minutes of
 * frames) it has left and the controller knows it is back; the cart takes the grandpa for a ride.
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
        var burstMs = 0L
        fun runFramesUntilBack(eachFrame: () -> Unit) {
            var burstDone = true
            device.runUntil(120.0) {
                if (burstDone) {
                    burstDone = false
                    win.glThreadController.post {
                        repeat(250) {
                            if (controller.isWalking() && ticker.deltaMs > 0) {
                                burstMs += ticker.deltaMs
                                ticker.onTick.dispatch()
                            }
                            eachFrame()
                        }
                        burstDone = true
                    }
                }
                !controller.isWalking()
            }
        }
        val wallStart = System.currentTimeMillis()
        runFramesUntilBack {
            seen = seen || horse.isVisible()
            moved = moved || horse.worldX != startX
        }
        assertTrue("the horse came out", seen)
        assertTrue("the horse walked", moved)
        assertFalse(horse.isVisible())
        // It left after its two minutes, not before (the frames between the posts run at most in real time).
        assertTrue(burstMs + System.currentTimeMillis() - wallStart >= 120_000)

        // "cart": the horse comes out with its cart (or sleigh), the grandpa gets on (his own
        // scene ends, he sits in it with his ride's clip) and rides to the end, then picks again.
        val grandpa = village.life.grandpaActor
        val scenes = grandpa.getScript() as SceneController
        win.glThreadController.post { village.life.runScriptAction("cart") }
        device.runUntil { controller.isWalking() }
        device.runUntil { scenes.isEnabled }
        var rode = false
        runFramesUntilBack {
            rode = rode || (scenes.isEnabled && scenes.getCurrentScript() == null &&
                grandpa.spineObject.state.getCurrent(0)?.animationName == "sleigh/idle")
        }
        assertTrue("the grandpa rode", rode)
        assertFalse(scenes.isEnabled)
        device.runUntil { scenes.getCurrentScript() != null }
    }
}
