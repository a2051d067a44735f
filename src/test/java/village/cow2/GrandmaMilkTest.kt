package village.cow2

import app.scene.HomeLandscape
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart
import village.cow.CowActor
import village.cow.CowIdleScheduler

/**
 * The "milk" action as the village runs it: the grandma walks to her spot, the cow
 * comes to the milking spot, she milks it, and the cow is let go.
 */
class GrandmaMilkTest : AppStart(firstStart = false) {

    @Test
    fun milkingBringsTheCowToTheMilkingSpotAndEndsWithTheCowLetGo() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val life = (win.glView.landscapeHost.landscape as HomeLandscape).life
        device.runUntil { life.grandmaActor.getScript() is CowController }
        val controller = life.grandmaActor.getScript() as CowController
        var finished = false
        win.glThreadController.post {
            life.getEventBus().subscribe("cow_finish_milk", EventBus.EventListener { finished = true })
            life.runScriptAction("milk")
        }
        device.runUntil { controller.currentState is MilkState }
        val milk = controller.currentState as MilkState
        val cow = { (life.cowActor.getScript() as CowIdleScheduler).getActiveScript() as? CowActor }
        // The cow waits at the milking spot (19) while she milks (2000).
        val seen = LinkedHashSet<String>()
        try {
            device.runUntil(120.0) {
                seen.add("${milk.getCurrentState()}/${cow()?.getCurrentState()}")
                milk.getCurrentState() == 2000
            }
        } catch (e: IllegalStateException) {
            throw AssertionError("grandma/cow states: $seen", e)
        }
        assertEquals(19, cow()!!.getCurrentState())
        val spot = life.getRouteGraph().getNode(milk.getMilkPosition()).position
        assertEquals(spot.x, life.cowActor.worldX, 200f)
        device.runUntil(120.0) { finished }
        device.runUntil { cow()?.getCurrentState() != 19 }
        assertNotEquals(19, cow()?.getCurrentState())
        assertTrue(milk.isRunning)
    }
}
