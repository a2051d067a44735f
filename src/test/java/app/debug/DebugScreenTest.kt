/*
 * Builds the debug screen after setting one option directly, then checks three things: the switch
 * ids in their order, that a switch reflects the stored option, and that writing another switch's
 * checked value reaches DebugOptions.
 */
package app.debug

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import app.core.AppContext
import properties.ChooseBooleanArgs
import yo.lib.mp.model.options.DebugOptions

/**
 * The debug screen lists its switches with the stored debug options and writes a
 * switched one back.
 */
@RunWith(RobolectricTestRunner::class)
class DebugScreenTest {
    @Test
    fun listsTheSwitchesAndWritesDebugOptions() {
        AppContext.init("yo.app", RuntimeEnvironment.getApplication())
        DebugOptions.parallax.isPanelVisible = true
        val screen = DebugScreen()
        screen.build()
        // single() fails the test unless there is exactly one group; associateBy keeps the
        // children's order, so keys.toList gives the display order.
        val items = screen.groups.single().children.associateBy { it.id }
        assertEquals(listOf("nano_monitor", "debug_panel", "parallax_panel", "debug_visibility", "do_not_lock_landscapes", "disable_splash_ads"), items.keys.toList())
        assertTrue((items["parallax_panel"] as ChooseBooleanArgs).checked.value)
        (items["disable_splash_ads"] as ChooseBooleanArgs).checked.value = true
        assertTrue(DebugOptions.isSplashAdsDisabled())
    }
}
