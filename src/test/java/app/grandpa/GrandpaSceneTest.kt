package app.grandpa

import app.scene.HomeLandscape
import org.junit.Assert.assertEquals
import org.junit.Test
import testutil.AppStart

/**
 * The grandpa's script as the village runs it when the app starts.
 */
class GrandpaSceneTest : AppStart(firstStart = false) {

    @Test
    fun theGrandpasScriptPicksASceneAndHeWalksOutOfTheHouseDoor() {
        start()
        runUntilMainScreen()
        val village = activity.mainFragment!!.win.glView.landscapeHost.landscape as HomeLandscape
        val grandpa = village.life.grandpaActor
        // VillageActors attaches the script once the grandpa is ready; the first scene starts at once.
        device.runUntil { grandpa.getScript() is SceneController }
        val controller = grandpa.getScript() as SceneController
        device.runUntil { controller.getCurrentScript() is GrandpaHomeActor }
        val scene = controller.getCurrentScript() as GrandpaHomeActor
        // He waits for the door, then comes out of it (HOME_OUT) and shows, at the house (node 2).
        device.runUntil { scene.getStateId() == 501 && grandpa.isVisible() }
        assertEquals(village.life.getRouteGraph().nodeAt(2).position.x, grandpa.worldX, 1f)
    }
}
