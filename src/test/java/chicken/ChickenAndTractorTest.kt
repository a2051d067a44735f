package chicken

import app.actor.SpineActor
import app.scene.HomeLandscape
import game.chicken.ChickenActor
import math.Vector2
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import testutil.AppStart
import testutil.tapGl

/**
 * A tap on a chicken, through the GL view where the view shows it, makes it run; the
 * tractor ("tractor" in the village's actions) crosses the view on each drive, from either side
 * (from the right too it starts beyond the edge).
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

        // Each drive starts beyond one edge and ends beyond the other; the side is the controller's random pick, so it
        // drives until it has come from both. By day (a summer noon) a drive starts 110 beyond its edge (by night 510).
        // Where the view shows the tractor, and whether it is out, are read each frame on the GL thread after the actors' ticks.
        setNoonOf(7, "summer")
        val frames = CopyOnWriteArrayList<Pair<Boolean, Float>>()
        win.glThreadController.post {
            win.glView.landscapeHost.landscape.view.renderer.ticker.onTick.add { _: Long ->
                // The tractor joins the village as its first drive starts, placed at once.
                val tractor = life.getContainer().getChildByName("tractor") as SpineActor?
                if (tractor != null) frames.add(tractor.isVisible() to life.getContainer().localToGlobal(Vector2(tractor.getScreenX(), 0f)).x)
            }
        }
        val sides = HashSet<Boolean>()
        repeat(12) {
            if (sides.size == 2) return@repeat
            frames.clear()
            win.glThreadController.post {
                frames.clear()
                life.runScriptAction("tractor")
            }
            // The drive: its frames from the first that shows the tractor out to the first after it has gone.
            device.runUntil(120.0) { frames.dropWhile { !it.first }.any { !it.first } }
            val drive = frames.dropWhile { !it.first }
            val start = drive.first().second
            val fromLeft = start < 0f
            assertTrue("it starts beyond an edge: $start", fromLeft || start > width)
            val end = drive.first { !it.first }.second
            assertTrue("from the ${if (fromLeft) "left" else "right"} it got to $end", if (fromLeft) end > width else end < 0f)
            sides.add(fromLeft)
        }
        assertTrue(sides.size == 2)
    }
}
