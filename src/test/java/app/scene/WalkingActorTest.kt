package app.scene

import app.actor.SpineActor
import engine.PhysicsEngine
import landscape.LandscapeContent
import landscape.LandscapeView
import math.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import props.DoorController
import route.RouteGraph
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.spine.SpineObject
import testutil.GlSurfaceRule
import testutil.runMainUntil
import yo.lib.mp.gl.landscape.context.LandscapeContext

@RunWith(RobolectricTestRunner::class)
class WalkingActorTest {
    @get:Rule
    val gl = GlSurfaceRule()

    /** A walker on a route of two nodes 300 apart, 500 deep: 1 at x 0 and 2 at x 300. */
    private class Walker(actor: SpineActor) : WalkingActor("walker", actor) {
        @Volatile
        var emptied = 0

        init {
            routeGraph = RouteGraph(mapOf(1 to Vector2(0f, 500f), 2 to Vector2(300f, 500f)), listOf(1 to 2))
        }

        override fun onCommandsEmpty() {
            emptied++
        }
    }

    private lateinit var life: VillageLifePart

    /**
     * The village without its scenes: the home landscape and its village part, whose layer is on
     * the stage (the view is not, so the part does not build the village's scenes); on the GL thread.
     */
    private fun newVillage() {
        val home = HomeLandscape()
        // As init would, without building the whole landscape (its doInit).
        home.setField("context", LandscapeContext(gl.surface.renderer))
        home.setField("dirPath", "assets://landscape/village")
        home.spineManager = PhysicsEngine.instance.getRuntime().getSpineApi().createSpineManager()
        home.setView(LandscapeView(home))
        life = VillageLifePart(home, "life")
        home.life = life
        home.view.rootPart.add(life)
        life.doorController = DoorController(home.view)
        gl.surface.renderer.stage.addChild(life.contentLayer)
    }

    private fun LandscapeContent.setField(name: String, value: Any) {
        LandscapeContent::class.java.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
    }

    /** Starts a walker at node 1 with [commands] (command, param) queued. */
    private fun startWalker(vararg commands: Pair<Int, Int>): Walker {
        lateinit var walker: Walker
        var started = false
        gl.onGl {
            newVillage()
            val actor = SpineActor(life.getVillageLandscape().view)
            actor.assetName = "grandpa"
            actor.atlasName = "grandpa"
            actor.textureNames = arrayOf("grandpa.skel")
            actor.worldZ = 500f
            life.contentLayer.addChild(actor)
            actor.runWhenLoaded {
                walker = Walker(actor)
                for ((cmd, param) in commands) walker.addCmd(cmd, param)
                actor.runScript(walker)
                started = true
            }
        }
        runMainUntil { started }
        return walker
    }

    @Test
    fun aMoveCommandTakesTheActorAlongTheRouteToItsNode() {
        val walker = startWalker(1 to 2)
        runMainUntil { walker.emptied > 0 }
        assertEquals(300f, walker.actor.worldX, 10f)
        assertEquals(3, walker.state)
        // Moving right, the actor turned to face right.
        assertEquals(2, walker.direction)
    }

    @Test
    fun theCompleteEventOfAnAnimationMovesTheActorToItsNextCommand() {
        // START_WALK plays walk/start (0.5 s) once; then a long DELAY.
        val walker = startWalker(6 to 0, 4 to 60000)
        assertEquals(6, walker.state)
        runMainUntil { walker.state == 4 }
        assertTrue(walker.trackEntries[0]!!.isComplete)
        assertEquals(0, walker.emptied)
    }

    @Test
    fun anActorWaitingForTheDoorGoesOnOnceTheDoorIsThereAndStillAndATapOpensAndClosesIt() {
        val walker = startWalker(18 to 0)
        var doorObject: SpineObject? = null
        gl.onGl {
            life.getSceneFactory().loadDoorAsync { doorObject = it }.start()
        }
        runMainUntil { doorObject != null }
        // No door yet: the actor waits.
        assertEquals(18, walker.state)
        // The door comes and starts opening (as a tap does) in one frame: the actor waits on.
        gl.onGl {
            life.getSceneFactory().createDoor(doorObject!!)
            life.doorController.handleTap()
        }
        val door = life.contentLayer.getChildByName("door_spn") as SpineActor
        assertEquals("open", door.spineObject.state.getCurrent(0)!!.animationName)
        assertFalse(life.doorController.isOpen())
        assertEquals(18, walker.state)
        // Opened, it lets the actor through.
        runMainUntil { walker.emptied > 0 }
        assertTrue(life.doorController.isOpen())

        // A tap closes it.
        tap(door)
        assertEquals("close", door.spineObject.state.getCurrent(0)!!.animationName)
        assertFalse(life.doorController.isOpen())
    }

    private fun tap(door: SpineActor) {
        gl.onGl {
            val p = door.localToGlobal(Vector2(0f, -10f))
            val stage = gl.surface.renderer.stage
            stage.dispatchMotion(MotionEvent(MotionEvent.DOWN, p.x, p.y))
            stage.dispatchMotion(MotionEvent(MotionEvent.UP, p.x, p.y))
        }
    }
}
