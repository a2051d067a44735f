package app.dog

import app.grandpa.GrandpaDogPlay
import app.grandpa.SceneController
import app.scene.HomeLandscape
import dog.DogController
import events.EventBus
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList
import testutil.AppStart

/**
 * The "dog_play" action: the grandpa's fetch game starts, the dog joins it and sits at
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
        val events = CopyOnWriteArrayList<String>()
        for (type in listOf("dog_fetch_start", "dog_fetch_throwover_start", "dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_pet", "dog_fetch_finish")) {
            life.getEventBus().addListener(type, EventBus.EventListener { events.add(type) })
        }
        // The grandpa's and the dog's states as they change, read each frame on the GL thread after the actors' ticks
        // (the game's random picks make its length vary: the test waits for the whole game, not for each step).
        val states = CopyOnWriteArrayList<String>()
        var play: GrandpaDogPlay? = null
        var handled = false
        win.glThreadController.post {
            val started = life.runScriptAction("dog_play")
            play = controller.getCurrentScript() as GrandpaDogPlay
            win.glView.landscapeHost.landscape.view.renderer.ticker.onTick.add { _: Long ->
                for (state in listOf("grandpa ${play!!.getStateId()}", "dog ${dog.getStateId()}")) {
                    if (states.lastOrNull { it.startsWith(state.substringBefore(' ')) } != state) states.add(state)
                }
            }
            handled = started
        }
        device.runUntil { handled }
        // The throws used up, he pets the dog and ends the game; his script picks anew.
        // (A game that the grandpa picked himself before the action ends as the action starts this one.)
        val game = { events.dropWhile { it != "dog_fetch_start" } }
        device.runUntil(900.0) { "dog_fetch_finish" in game() && controller.getCurrentScript() !== play }
        // The dog sits at the game's start point (1009); the grandpa throws over (2002); the dog takes the stick
        // (TAKE_STICK, 1028) and puts it down (PUT_STICK, 1027).
        val seen = states.iterator()
        assertTrue(states.toString(), listOf("dog 1009", "grandpa 2002", "dog 1028", "dog 1027").all { step -> seen.asSequence().any { it == step } })
        assertTrue(events.toString(), game().indexOf("dog_fetch_pet") in 0 until game().indexOf("dog_fetch_finish"))
        assertTrue(events.toString(), game().count { it == "dog_fetch_throwover_start" } in 3..5 && "dog_fetch_jump" !in game() && "dog_fetch_sausage" !in game())
        assertTrue(!dog.isFetching)
    }
}
