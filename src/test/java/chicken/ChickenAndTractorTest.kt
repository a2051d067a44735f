package chicken

import app.actor.SpineActor
import app.scene.HomeLandscape
import game.chicken.ChickenActor
import math.Vector2
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart
import testutil.tapGl

/**
 * Issue #32: a tap on a chicken, through the GL view where the view shows it, makes it run; the
 * tractor ("tractor" in the village's actions) crosses the view on each drive, from either side.
 */
class ChickenAndTractorTest : AppStart(firstStart = false) {

    @Test
    fun aTappedChickenRunsAndEachTractorDriveCrossesTheView() {
        start()
        runUntilMainScreen()
        val main = activity.mainFragment!!
        val win = main.win
        val life = (win.glView.landscapeHost.landscape as HomeLandscape).life
        val width = win.glView.landscapeHost.landscape.view.width
        var chicken: SpineActor? = null
        device.runUntil(120.0) {
            chicken = life.chickenFlock.chickens.firstOrNull {
                val at = it.localToGlobal(Vector2(0f, 0f))
                !(it.getScript() as ChickenActor).isRunning() && at.x in 20f..width - 20f && at.y in 20f..440f
            }
            chicken != null
        }
        device.tapGl(main, chicken!!, 0f, 0f)
        device.runUntil(5.0) { (chicken!!.getScript() as ChickenActor).isRunning() }

        // Each drive shows the tractor at one edge and ends with it beyond the other; the side is the
        // controller's random pick, so it drives until it has come from both.
        val sides = HashSet<Boolean>()
        repeat(12) {
            if (sides.size == 2) return@repeat
            win.glThreadController.post { life.runScriptAction("tractor") }
            device.runUntil { life.getContainer().getChildByName("tractor") != null }
            val tractor = life.getContainer().getChildByName("tractor") as SpineActor
            fun stageX() = tractor.localToGlobal(Vector2(0f, 0f)).x
            // Its drive starts as it loads, on the GL thread; its walker's first tick places it.
            var start: Float? = null
            device.runUntil { win.glThreadController.post { if (tractor.isVisible() && tractor.getX() != 0f) start = stageX() }; device.runFor(0.05); start != null }
            val fromLeft = start!! < 0f
            assertTrue("it starts beyond an edge: $start", fromLeft || start!! > width)
            var far = start!!
            device.runUntil(120.0) {
                if (tractor.isVisible()) far = if (fromLeft) maxOf(far, stageX()) else minOf(far, stageX())
                !tractor.isVisible()
            }
            assertTrue("from the ${if (fromLeft) "left" else "right"} it got to $far", if (fromLeft) far > width else far < 0f)
            sides.add(fromLeft)
        }
        assertTrue(sides.size == 2)
    }
}
