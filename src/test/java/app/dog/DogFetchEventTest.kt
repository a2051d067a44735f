package app.dog

import app.scene.HomeLandscape
import dog.DogController
import events.EventBus.EventMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart

/**
 * The bits of the fetch game's start event: bit 0 puts the dog at the game's start
 * point at once; without it the dog runs there.
 */
class DogFetchEventTest : AppStart(firstStart = false) {

    @Test
    fun bitZeroPlacesTheDogAtOnceElseItRunsToTheGame() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val life = (win.glView.landscapeHost.landscape as HomeLandscape).life
        device.runUntil { (life.dogActor.getScript() as? DogController)?.getActiveScript() is EntranceWalker }
        val dog = (life.dogActor.getScript() as DogController).getActiveScript() as EntranceWalker
        val point = dog.routeGraph.getPoint(0).position

        // Waits for this post: a game the grandpa picked at the start may have the dog fetching already.
        var posted = false
        win.glThreadController.post { life.getEventBus().post(EventMessage("dog_fetch_start", this, 1)); posted = true }
        device.runUntil { posted && dog.isFetching }
        assertEquals(point.data[0], life.dogActor.worldX, 0.01f)
        assertEquals(point.data[1] + 30f, life.dogActor.worldZ, 0.01f)

        win.glThreadController.post {
            life.getEventBus().post(EventMessage("dog_fetch_finish", this))
            life.getEventBus().post(EventMessage("dog_fetch_start", this, 0))
        }
        // START_RUN, then the run toward the grandpa
        device.runUntil { dog.getStateId() == 1006 }
        assertTrue(dog.isFetching)
    }
}
