/*
 * Checks on a GL test surface that a spine actor loads its asset and takes its hit rectangle from
 * the placeholder texture. It also checks that a tap at the actor's position starts a one-shot
 * animation whose listener sees START, then COMPLETE. Setup and taps run on the GL thread through
 * onGl, while the test thread waits with runMainUntil.
 */
package app.actor

import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.spine.SpineTrackEntry
import testutil.GlSurfaceRule
import testutil.runMainUntil
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SpineActorTest {
    @get:Rule
    val gl = GlSurfaceRule()
    private val surface get() = gl.surface

    private fun onGl(block: () -> Unit) = gl.onGl(block)

    @Test
    fun loadsThroughSpineLoadTaskAndATapStartsAnAnimation() {
        lateinit var actor: SpineActor
        var loaded = false
        // The track listener adds to this list while the test thread reads it, so the list is
        // thread-safe.
        val events = CopyOnWriteArrayList<Int>()
        onGl {
            val view = gl.newLandscapeView()
            surface.renderer.stage.addChild(view)
            actor = SpineActor(view)
            actor.assetName = "grandpa"
            actor.atlasName = "grandpa"
            actor.textureNames = arrayOf("door.skel")
            actor.x = 100f
            actor.y = 200f
            view.addChild(actor)
            actor.runWhenLoaded { loaded = true }
            actor.onTap.add {
                val entry = actor.spineObject.state.setAnimation(0, "open", false)
                entry.setListener { _, type, _, _ -> events.add(type) }
            }
        }
        runMainUntil { loaded }
        // The placeholder texture is 16 x 32, standing on the actor's origin.
        assertEquals(32f, actor.hitRect!!.height, 0.1f)
        onGl {
            // Down at 190 and up one pixel to the right: both points lie 10 above the origin at y
            // 200, inside the 32-high rectangle that stands on it, and the small move is expected
            // to count as a tap.
            surface.renderer.stage.dispatchMotion(MotionEvent(MotionEvent.DOWN, 100f, 190f))
            surface.renderer.stage.dispatchMotion(MotionEvent(MotionEvent.UP, 101f, 190f))
        }
        runMainUntil { events.contains(SpineTrackEntry.COMPLETE) }
        assertEquals(listOf(SpineTrackEntry.START, SpineTrackEntry.COMPLETE), events.take(2))
        assertTrue(actor.spineObject.state.getCurrent(0)!!.isComplete)
    }
}
