package app.grandpa

import app.scene.HomeLandscape
import events.EventBus
import org.junit.Assert.assertTrue
import org.junit.Test
import testutil.AppStart

/**
 * Issue #11: a landscape script action starts its grandpa scene (the well, the woodcutter, the apple
 * tree, the artist).
 */
class GrandpaActionTest : AppStart(firstStart = false) {

    @Test
    fun theBucketAndAxeActionsTakeTheGrandpaOutAndHome() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val village = win.glView.landscapeHost.landscape as HomeLandscape
        val grandpa = village.life.grandpaActor
        device.runUntil { grandpa.getScript() is SceneController }
        val controller = grandpa.getScript() as SceneController
        var handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("bucket") }
        device.runUntil { handled }
        val well = controller.getCurrentScript() as WellScene
        // He comes out of the house door (HOME_OUT) with the well's clip, then walks the route to it.
        device.runUntil { well.getStateId() == 501 }
        assertTrue(grandpa.isVisible())
        assertTrue(well.trackAnimNames[0], well.trackAnimNames[0] == "well/home_out")
        device.runUntil { well.getStateId() == 1 }
        // He walks to the well and back; at its end he is home, hidden, and the script waits again.
        device.runUntil(180.0) { controller.getCurrentScript() !== well }
        assertTrue(controller.isHidden())

        // "axe" (one app start a JVM, so in the same test): the woodcutter leaves the house, walks
        // to the chopping block, starts chopping (2007, choop_wood_start) and goes home at the end.
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("axe") }
        device.runUntil { handled }
        val woodcutter = controller.getCurrentScript() as WoodcutterGrandpa
        device.runUntil { woodcutter.getStateId() == 501 }
        assertTrue(grandpa.isVisible())
        device.runUntil(180.0) { woodcutter.getStateId() == 2007 }
        device.runUntil(300.0) { controller.getCurrentScript() !== woodcutter }
        assertTrue(controller.isHidden())

        // "artist": he comes out with his easel, paints the summer tree (ACTION) and goes home.
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("artist") }
        device.runUntil { handled }
        val artist = controller.getCurrentScript() as GrandpaArtist
        device.runUntil { artist.getStateId() == 501 }
        assertTrue(grandpa.isVisible())
        assertTrue(artist.trackAnimNames[0], artist.trackAnimNames[0] == "artist/home_out")
        device.runUntil(180.0) { artist.getStateId() == 2000 }
        device.runUntil(300.0) { artist.getStateId() == 500 }
        device.runUntil(120.0) { controller.getCurrentScript() !== artist }
        assertTrue(controller.isHidden())

        // "tree": he stands at the apple tree at once (flag 1) and starts on it (ACTION), looking up into it.
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("tree") }
        device.runUntil { handled }
        val tree = controller.getCurrentScript() as GrandpaAppleTree
        device.runUntil { tree.getStateId() == 2000 }
        assertTrue(grandpa.isVisible())
        assertTrue(tree.trackAnimNames[0], tree.trackAnimNames[0] == "mini_scene/look_in_the_sky")
    }
}

/**
 * Issue #11 (part B): the sunbathe action starts its scene. A class of its own: each class starts the
 * app once in its own JVM.
 */
class GrandpaSunbatheActionTest : AppStart(firstStart = false) {

    @Test
    fun theSunbatheActionLaysTheGrandpaOnTheLawnUntilRain() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val village = win.glView.landscapeHost.landscape as HomeLandscape
        val grandpa = village.life.grandpaActor
        device.runUntil { grandpa.getScript() is SceneController }
        val controller = grandpa.getScript() as SceneController
        var handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("sunbathe") }
        device.runUntil { handled }
        val sunbathe = controller.getCurrentScript() as GrandpaSunbathe
        // The action places him on his spot (flag 1) and he lies down (SUNBATHE_START).
        device.runUntil { sunbathe.getStateId() == 2000 }
        assertTrue(grandpa.isVisible())
        assertTrue(sunbathe.trackAnimNames[0], sunbathe.trackAnimNames[0] == "sunbathe/start")
        // Rain gets him up (SUNBATHE_STOP) once he is done lying down.
        win.glThreadController.post { village.life.getEventBus().dispatch(EventBus.EventMessage("rain", null)) }
        device.runUntil(60.0) { sunbathe.getStateId() == 2001 }
    }
}
