/*
 * Checks, on the rule's GL surface, that a HillsRow added to a view's root part attaches only once
 * that view joins the renderer's stage, and detaches when it leaves. Stage changes run inside
 * onGl; the checks run after each block has returned.
 */
package app.scene

import landscape.LandscapeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Container
import testutil.GlSurfaceRule

@RunWith(RobolectricTestRunner::class)
class HillsRowTest {
    @get:Rule
    val gl = GlSurfaceRule()
    private val surface get() = gl.surface

    private fun onGl(block: () -> Unit) = gl.onGl(block)

    @Test
    fun partsAttachWhenTheViewJoinsTheStageOnTheGlThread() {
        val hills = HillsRow()
        lateinit var view: LandscapeView
        onGl {
            view = gl.newLandscapeView()
            view.rootPart.add(hills)
            // The part is in the view, but the view is on no stage yet, so it stays detached.
            assertFalse(hills.isAttached)
            surface.renderer.stage.addChild(view)
        }
        // Every child of the row is attached, not only the row itself.
        assertTrue(hills.children.all { it.isAttached })
        // The first two hills draw into their own layers, with the houses before the body.
        val hill1 = view.getChildByName("hill1") as Container
        assertEquals(listOf("house1", "house2", "body"), hill1.children.map { it.name })
        // The fourth hill, found by name in the view, is on the same stage the view joined.
        assertSame(surface.renderer.stage, view.getChildByName("hill4")!!.stage)
        onGl { surface.renderer.stage.removeChild(view) }
        assertFalse(hills.isAttached)
        // Leaving the stage also takes the hill layers out of the view, so the lookup by name
        // finds none.
        assertNull(view.getChildByName("hill1"))
    }
}
