package app.effects

import android.os.Looper
import app.landscape.LandscapeNest
import landscape.LandscapeLoadTask
import landscape.LandscapeLoader
import math.Vector2
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.MotionEvent
import testutil.GlSurfaceRule
import testutil.runMainUntil
import testutil.startStandInServers
import java.time.Duration
import yo.lib.mp.model.landscape.NativeLandscapeIds

/** Issue #20: the egg hunt's egg in the ocean landscape. */
@RunWith(RobolectricTestRunner::class)
class OceanEggHuntTest {
    @get:Rule
    val gl = GlSurfaceRule()
    private lateinit var http: HttpServer

    @Before
    fun setUp() {
        http = startStandInServers()
    }

    @After
    fun tearDown() {
        http.stop(0)
    }

    /**
     * Runs the main looper, its clock going as the real one, until the condition holds: the egg's
     * loop runs on the renderer's clock, in real time, and a whole loop takes up to ten seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
    }

    @Test
    fun theEggRisesFloatsAndSinksInTheSeaAndATapCountsItFound() {
        val context = gl.newHomeContext()
        context.eggHunt.isEnabled = true
        lateinit var task: LandscapeLoadTask
        gl.onGl {
            task = LandscapeLoader.load(context, NativeLandscapeIds.ID_LANDSCAPE_OCEAN)
            task.start()
        }
        waitFor { task.isFinished }
        assertTrue(task.isSuccess)
        val ocean = task.landscape as OceanLandscape
        val stage = gl.surface.renderer.stage
        lateinit var egg: EggActor
        gl.onGl {
            stage.addChild(LandscapeNest(context, ocean))
            egg = ocean.view.getChildByNameOrNullRecursive("egg1") as EggActor
        }
        // It starts under water, then rises to the surface and floats there.
        val surfaceY = egg.getHeight() * 0.5f + 0.05f * egg.getHeight()
        waitFor { egg.content.y <= surfaceY + 0.01f }

        val hunt = context.eggHunt
        var changes = 0
        hunt.onChange.add { changes++ }
        gl.onGl {
            val p = egg.content.localToGlobal(Vector2(0f, 0f))
            stage.dispatchMotion(MotionEvent(MotionEvent.DOWN, p.x, p.y))
            stage.dispatchMotion(MotionEvent(MotionEvent.UP, p.x, p.y))
        }
        assertEquals(setOf("15"), hunt.foundIds)
        assertEquals(1, changes)

        // It sinks and hides until it rises again.
        waitFor { !egg.isVisible }
        assertTrue(egg.content.y > surfaceY)
        gl.onGl {
            ocean.dispose()
        }
    }
}
