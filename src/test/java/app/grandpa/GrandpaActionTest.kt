package app.grandpa

import app.control.Control
import app.scene.HomeLandscape
import engine.PhysicsEngine
import events.EventBus
import math.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import testutil.AppStart
import testutil.tapGl

/**
 * A landscape script action starts its grandpa scene (the well, the woodcutter, the
 * digging, the artist, the apple tree), and the chicken feed runs to its end.
 */
class GrandpaActionTest : AppStart(firstStart = false) {

    @Test
    fun theSceneActionsAndTheChickenFeedTakeTheGrandpaOutAndHome() {
        val main = launch()
        activity = main.get()
        // Back from the help page that the first launch opens: the landscape (the apple tree) plays again.
        main.pause().resume()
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
        device.runUntil { well.getStateId() == 501 && well.trackAnimNames[0] == "well/home_out" }
        assertTrue(grandpa.isVisible())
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
        device.runUntil { woodcutter.getStateId() == 501 && grandpa.isVisible() }
        device.runUntil(180.0) { woodcutter.getStateId() == 2007 }
        device.runUntil(300.0) { controller.getCurrentScript() !== woodcutter }
        assertTrue(controller.isHidden())

        // "spade": the digging (flag 1 puts him at the hole) starts a line (DIGS); rain ends it: he
        // puts the spade away, walks home and goes in.
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("spade") }
        device.runUntil { handled }
        val digging = controller.getCurrentScript() as GrandpaDigging
        device.runUntil(60.0) { digging.getStateId() == 2000 && digging.trackAnimNames[0] == "diging/dig" }
        assertTrue(grandpa.isVisible())
        win.glThreadController.post { village.life.getEventBus().dispatch(EventBus.EventMessage("rain", null)) }
        device.runUntil(240.0) { controller.getCurrentScript() !== digging }
        assertTrue(controller.isHidden())

        // The chicken feed (SceneController.startFeed; no landscape action names it): he walks to the
        // bench, sits, throws the feed (ACTION 3), and gets up and goes home when it rains.
        win.glThreadController.post { controller.startFeed() }
        device.runUntil { controller.getCurrentScript() is GrandpaBenchChickenFeed }
        val feed = controller.getCurrentScript() as GrandpaBenchChickenFeed
        device.runUntil(180.0) { feed.getStateId() == 2002 && feed.trackAnimNames[0] == "bench/bench_idle_feed_chicken" }
        win.glThreadController.post { village.life.getEventBus().dispatch(EventBus.EventMessage("rain", null)) }
        device.runUntil(180.0) { controller.getCurrentScript() !== feed }
        assertTrue(controller.isHidden())

        // "artist": he comes out with his easel, paints the summer tree (ACTION) and goes home.
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("artist") }
        device.runUntil { handled }
        val artist = controller.getCurrentScript() as GrandpaArtist
        device.runUntil { artist.getStateId() == 501 && artist.trackAnimNames[0] == "artist/home_out" }
        assertTrue(grandpa.isVisible())
        device.runUntil(180.0) { artist.getStateId() == 2000 }
        device.runUntil(300.0) { artist.getStateId() == 500 }
        device.runUntil(120.0) { controller.getCurrentScript() !== artist }
        assertTrue(controller.isHidden())

        // "tree": he stands at the apple tree at once (flag 1), looks up into it (ACTION), shakes it with
        // the tree's own clips and goes home.
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("tree") }
        device.runUntil { handled }
        val tree = controller.getCurrentScript() as GrandpaAppleTree
        device.runUntil { tree.getStateId() == 2000 && tree.trackAnimNames[0] == "mini_scene/look_in_the_sky" }
        assertTrue(grandpa.isVisible())
        device.runUntil(300.0) { controller.getCurrentScript() !== tree }
        assertTrue(controller.isHidden())
    }
}

/**
 * The cup and the sunbathe actions start their scenes (the coffee to its end, and two pig chases;
 * the cup replaces the duck's swim as he jumps). A class of its own: each class starts the app once in its own JVM.
 */
class GrandpaSunbatheActionTest : AppStart(firstStart = false) {

    @Test
    fun theCupActionSitsHimWithCoffeeAndTheSunbatheActionLaysHimOnTheLawnUntilRain() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val village = win.glView.landscapeHost.landscape as HomeLandscape
        val grandpa = village.life.grandpaActor
        device.runUntil { grandpa.getScript() is SceneController }
        val controller = grandpa.getScript() as SceneController
        // The HUD's landscape actions button shows for the village; a tap on it shows the
        // box of the village's actions, and a tap on "cup" there runs it.
        val hud = win.glView.landscapeHost.screen
        device.runUntil { hud.landActionsButton.isVisible() && hud.landActionsButton.width > 0f }
        device.tapGl(activity.mainFragment!!, hud.landActionsButton)
        device.runUntil { hud.warningBox.isVisible() && hud.warningBox.width > 0f }
        // Each of the box's buttons is on the screen, and the stage's hit at its middle (a finger's tap) finds it.
        val box = hud.warningBox.children.map { it as Control }
        var missed: List<String>? = null
        win.glThreadController.post {
            val stage = hud.stage!!
            missed = box.filter {
                val at = it.localToGlobal(Vector2(it.width / 2, it.height / 2))
                at.x !in 0f..stage.width || at.y !in 0f..stage.height || generateSequence(stage.hitTest(at.x, at.y)) { o -> o.parent }.none { o -> o === it }
            }.map { it.name }
        }
        device.runUntil { missed != null }
        assertEquals(emptyList<String>(), missed)
        // "duck" takes him into the lake; as he jumps (JUMP), "cup" takes him to the bench. The splash, due
        // later on the main thread, finds its scene gone and shows nothing: the app lives on.
        device.tapGl(activity.mainFragment!!, box.first { it.name == "duck" })
        device.runUntil { controller.getCurrentScript() is GrandpaSwimming }
        val duck = controller.getCurrentScript() as GrandpaSwimming
        device.runUntil(180.0) { duck.getStateId() == 2000 }
        device.tapGl(activity.mainFragment!!, box.first { it.name == "cup" })
        // "cup": he walks to the bench with his coffee (the cup's skeleton loads as he goes) and drinks (ACTION).
        device.runUntil { controller.getCurrentScript() is GrandpaCoffee }
        device.runFor(5.0)
        val coffee = controller.getCurrentScript() as GrandpaCoffee
        device.runUntil(60.0) { coffee.getStateId() == 2002 && coffee.trackAnimNames[0].startsWith("coffee/") }
        // Rain ends the coffee: he gets up and goes home, and the village goes on (the GL thread still runs).
        win.glThreadController.post { village.life.getEventBus().dispatch(EventBus.EventMessage("rain", null)) }
        device.runUntil(180.0) { controller.getCurrentScript() !== coffee }
        assertTrue(controller.isHidden())
        device.runFor(1.0)

        var handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("sunbathe") }
        device.runUntil { handled }
        val sunbathe = controller.getCurrentScript() as GrandpaSunbathe
        // The action places him on his spot (flag 1) and he lies down (SUNBATHE_START).
        device.runUntil { sunbathe.getStateId() == 2000 && sunbathe.trackAnimNames[0] == "sunbathe/start" }
        assertTrue(grandpa.isVisible())
        // Rain gets him up (SUNBATHE_STOP) once he is done lying down.
        win.glThreadController.post { village.life.getEventBus().dispatch(EventBus.EventMessage("rain", null)) }
        device.runUntil(60.0) { sunbathe.getStateId() == 2001 }

        // Two pig chases; the pig runs by him in each, and after each it is back in the village.
        val pig = village.life.pigActor
        repeat(2) {
            handled = false
            win.glThreadController.post { handled = village.life.runScriptAction("pig_chase") }
            device.runUntil { handled }
            val chase = controller.getCurrentScript() as PigPursuitScene
            device.runUntil(60.0) { pig.stage != null && pig.isVisible() }
            device.runUntil(180.0) { controller.getCurrentScript() !== chase }
            device.runFor(0.5)
            assertTrue(pig.parent === village.life.getContainer())
        }
    }
}

/**
 * The fish action sends the grandpa fishing by the season (the app's clock set to a
 * summer noon: the lake scene to its end and him home; a winter noon: out to drill the ice), the
 * snowman in winter, and the swim action takes him into the lake; the scythe in summer mows the lawn.
 * One app start for all.
 */
class GrandpaFishingActionTest : AppStart(firstStart = false) {

    @Test
    fun theFishActionFishesAtTheLakeInSummerAndOnTheIceInWinterAndTheSwimActionSwims() {
        start()
        runUntilMainScreen()
        setNoonOf(7, "summer")
        val win = activity.mainFragment!!.win
        val village = win.glView.landscapeHost.landscape as HomeLandscape
        val grandpa = village.life.grandpaActor
        device.runUntil { grandpa.getScript() is SceneController }
        val controller = grandpa.getScript() as SceneController
        // "scythe" in July walks him out to the lawn, where he mows (MOWS); his way's target lies at a depth
        // the camera projects (the walker logs each frame that it does not).
        var handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("scythe") }
        device.runUntil { handled }
        val mow = controller.getCurrentScript() as GrandpaMow
        device.runUntil(180.0) { mow.getStateId() == 2000 }
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("z is too small") })

        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("fish") }
        device.runUntil { handled }
        // Summer: out of the house in the fisherman's skeleton, to the lake's node 18, he casts
        // (START_FISHING), fishes until 180 s have passed and walks home.
        val fishing = controller.getCurrentScript() as GrandpaFishing
        device.runUntil { fishing.getStateId() == 501 && grandpa.isVisible() }
        device.runUntil(120.0) { fishing.getStateId() == 2001 && fishing.trackAnimNames[0] == "fishing_start" }
        device.runUntil(300.0) { controller.getCurrentScript() !== fishing }
        assertTrue(controller.isHidden())

        // Winter: the same action takes him out to node 40 to drill a hole in the ice (its session
        // ends as the summer one does).
        setNoonOf(1, "winter")
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("fish") }
        device.runUntil { handled }
        val iceFishing = controller.getCurrentScript() as WinterFishingActor
        device.runUntil { iceFishing.getStateId() == 501 && grandpa.isVisible() }
        device.runUntil(120.0) { iceFishing.trackAnimNames[0] == "winter_fishing/drill_hole" }

        // "snowman" (still winter) builds the snowman part by part and he jumps for joy
        // by it, then goes home.
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("snowman") }
        device.runUntil { handled }
        val snowman = controller.getCurrentScript() as GrandpaSnowman
        device.runUntil(180.0) { snowman.getStateId() == 2000 && snowman.trackAnimNames[0] == "joy/joy_jump" }
        device.runUntil(180.0) { controller.getCurrentScript() !== snowman }
        assertTrue(controller.isHidden())

        // "swim" in summer (it takes him from the ice): he jumps into the lake (2000) and floats (2001).
        setNoonOf(7, "summer")
        handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("swim") }
        device.runUntil { handled }
        val swimming = controller.getCurrentScript() as GrandpaSwimming
        device.runUntil(120.0) { swimming.getStateId() == 2001 && swimming.trackAnimNames[0] == "swimming/float" }
    }
}

/**
 * The kite action flies the kite on its ropes (the physics world's bodies and joints) and
 * takes him home. A class of its own: each class starts the app once in its own JVM.
 */
class GrandpaKiteActionTest : AppStart(firstStart = false) {

    @Test
    fun theKiteActionFliesTheKiteOnItsRopesAndTakesTheGrandpaHome() {
        start()
        runUntilMainScreen()
        val win = activity.mainFragment!!.win
        val village = win.glView.landscapeHost.landscape as HomeLandscape
        val grandpa = village.life.grandpaActor
        device.runUntil { grandpa.getScript() is SceneController }
        val controller = grandpa.getScript() as SceneController
        var handled = false
        win.glThreadController.post { handled = village.life.runScriptAction("kite") }
        device.runUntil { handled }
        val kite = controller.getCurrentScript() as GrandpaKiteScene
        device.runUntil { kite.getStateId() == 501 && grandpa.isVisible() }
        // Out of the house he lets the kite up (2000): the kite, its rope (15 points) and its two
        // tails (8 each) are bodies, their links and the three ball joints at the kite's tail joints.
        device.runUntil(60.0) { kite.getStateId() == 2000 }
        val world = { PhysicsEngine.getManager().world }
        var counts: Pair<Int, Int>? = null
        win.glThreadController.post { counts = world().bodies.size to world().joints.size }
        device.runUntil { counts != null }
        assertEquals(1 + 15 + 8 + 8 to 14 + 7 + 7 + 3, counts)
        // The ropes play out over 5 s: every joint is at its full length when he moves on.
        device.runUntil(60.0) { kite.getStateId() != 2000 }
        var factors: List<Float>? = null
        win.glThreadController.post { factors = world().joints.values.map { it.lengthFactor } }
        device.runUntil { factors != null }
        assertTrue(factors.toString(), factors!!.size == 31 && factors!!.all { it == 1f })
        // He reels it in (2001): the ropes leave the world, and at the end he is home, hidden.
        device.runUntil(300.0) { kite.getStateId() == 2001 }
        device.runUntil(300.0) { controller.getCurrentScript() !== kite }
        assertTrue(controller.isHidden())
        var left = -1
        win.glThreadController.post { left = world().bodies.size + world().joints.size }
        device.runUntil { left >= 0 }
        assertEquals(0, left)
    }
}
