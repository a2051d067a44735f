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
 * Issue #12: the "dog_play" action: the grandpa's fetch game starts, the dog joins it, the grandpa
 * throws the stick (THROW_IN_MOUTH: the stick flies from the "stick" event of dog/throw_stick),
 * the dog jumps and catches it, then puts it down. The village plays (and the dog's skeleton
 * advances) once the user is back from the help page that the launch guide opens. (The game's end
 * is not reached: with the placeholder spots the dog sits 220 from the grandpa, so he keeps to
 * the far dog's jump and sausage; see README.)
 */
class DogPlayTest : AppStart(firstStart = false) {

    @Test
    fun theDogCatchesTheStickTheGrandpaThrowsAndPutsItDown() {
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
        val events = ArrayList<String>()
        for (type in listOf("dog_fetch_start", "dog_fetch_jump", "dog_fetch_catch")) {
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
        // The grandpa throws (2001), the stick reaches the jumping dog (JUMP, 1007): the catch.
        device.runUntil(120.0) { play.getStateId() == 2001 }
        device.runUntil(120.0) { "dog_fetch_catch" in events }
        assertTrue(events.toString(), events.indexOf("dog_fetch_jump") in 0 until events.indexOf("dog_fetch_catch"))
        // PUT_STICK: the dog lays the stick down.
        device.runUntil(30.0) { dog.getStateId() == 1027 }
        assertTrue(dog.isFetching && controller.getCurrentScript() === play)
    }
}
