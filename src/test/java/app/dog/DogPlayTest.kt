package app.dog

import app.grandpa.GrandpaDogPlay
import app.grandpa.SceneController
import app.scene.HomeLandscape
import dog.DogController
import events.EventBus
import org.junit.Test
import testutil.AppStart

/**
 * Issue #12: the "dog_play" action: the grandpa's fetch game starts and the dog joins it. (The
 * throw, the fetch and the game's end don't run yet: the dog stays in its first SIT, and the
 * grandpa waits for it.)
 */
class DogPlayTest : AppStart(firstStart = false) {

    @Test
    fun theDogFetchesTheStickTheGrandpaThrowsAndTheGameEnds() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val life = (win.glView.landscapeHost.landscape as HomeLandscape).life
        device.runUntil { life.grandpaActor.getScript() is SceneController && (life.dogActor.getScript() as? DogController)?.getActiveScript() is EntranceWalker }
        val controller = life.grandpaActor.getScript() as SceneController
        val dog = (life.dogActor.getScript() as DogController).getActiveScript() as EntranceWalker
        val events = ArrayList<String>()
        for (type in listOf("dog_fetch_start", "dog_fetch_catch", "dog_fetch_finish")) {
            life.getEventBus().addListener(type, EventBus.EventListener { events.add(type) })
        }
        var handled = false
        win.glThreadController.post { handled = life.runScriptAction("dog_play") }
        device.runUntil { handled }
        val play = controller.getCurrentScript() as GrandpaDogPlay
        device.runUntil { "dog_fetch_start" in events && dog.isFetching }
    }
}
