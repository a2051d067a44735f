package app.dog

import app.grandpa.GrandpaDogPlay
import app.grandpa.SceneController
import app.scene.HomeLandscape
import dog.DogController
import events.EventBus
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart

/**
 * Issue #12: the "dog_play" action: the grandpa's fetch game starts, the dog joins it and sits at
 * its seat (spot 0, within his reach), the grandpa throws the stick over (THROW_OVER: it flies
 * from the "stick" event of dog/throw_stick), the dog runs for it, takes it and puts it down by
 * him; once his 3 to 5 throws are used up he pets the dog and ends the game, the dog leaves it and
 * his script picks again. The village plays (and the dog's skeleton advances) once the user is back
 * from the help page that the launch guide opens.
 */
class DogPlayTest : AppStart(firstStart = false) {

    @Test
    fun theDogFetchesTheSticksTheGrandpaThrowsUntilTheGameEnds() {
        val main = launch()
        activity = main.get()
        // Back from the help page: the landscape plays again.
        main.pause().resume()
        val win = activity.mainFragment!!.win
        val life = (win.glView.landscapeHost.landscape as HomeLandscape).life
        device.runUntil { life.dogActor.isPlay() }
        device.runUntil { life.grandpaActor.getScript() is SceneController && (life.dogActor.getScript() as? DogController)?.getActiveScript() is EntranceWalker }
        val controller = life.grandpaActor.getScript() as SceneController
        val dog = (life.dogActor.getScript() as DogController).getActiveScript() as EntranceWalker
        val events = java.util.concurrent.CopyOnWriteArrayList<String>()
        for (type in listOf("dog_fetch_start", "dog_fetch_throwover_start", "dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_pet", "dog_fetch_finish")) {
            life.getEventBus().addListener(type, EventBus.EventListener { events.add(type) })
        }
        var handled = false
        win.glThreadController.post { handled = life.runScriptAction("dog_play") }
        device.runUntil { handled }
        val play = controller.getCurrentScript() as GrandpaDogPlay
        device.runUntil { "dog_fetch_start" in events && dog.isFetching }
        // The dog sits at the game's start point, its sit clip played through.
        device.runUntil(90.0) { dog.getStateId() == 1009 }
        device.runUntil(30.0) { dog.getStateId() != 1009 }
        // The grandpa throws over (2002); the dog takes the stick (TAKE_STICK, 1028) and puts it down (PUT_STICK, 1027).
        device.runUntil(120.0) { play.getStateId() == 2002 }
        device.runUntil(120.0) { dog.getStateId() == 1028 }
        device.runUntil(120.0) { dog.getStateId() == 1027 }
        // The throws used up, he pets the dog and ends the game; his script picks anew.
        // (A game that the grandpa picked himself before the action ends as the action starts this one.)
        val game = { events.dropWhile { it != "dog_fetch_start" } }
        device.runUntil(600.0) { "dog_fetch_finish" in game() && controller.getCurrentScript() !== play }
        assertTrue(events.toString(), game().indexOf("dog_fetch_pet") in 0 until game().indexOf("dog_fetch_finish"))
        assertTrue(events.toString(), game().count { it == "dog_fetch_throwover_start" } in 3..5 && "dog_fetch_jump" !in game() && "dog_fetch_sausage" !in game())
        assertTrue(!dog.isFetching)
    }
}
