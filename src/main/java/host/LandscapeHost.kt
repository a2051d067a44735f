package host

import app.landscape.LandscapeNest
import app.landscape.hud.LandscapeHudView
import app.preload.AppWindow
import app.preload.MainMomentHolder
import landscape.LandscapeContent
import rs.lib.mp.pixi.Stage

/**
 * The screen the landscape and its HUD live on: the window and its stage, the [nest] the landscape
 * shows in, the [animator] that plays it while nothing asks for a pause, the HUD view ([screen]),
 * the view [mode] and the [actions] the HUD's buttons ask of the app.
 */
class LandscapeHost(
    val window: AppWindow,
    val stage: Stage,
    val modelHolder: MainMomentHolder,
    val actions: HudActions
) {
    /** [actions] under the name the HUD's callers use. */
    val controller: HudActions
        get() = actions

    lateinit var screen: LandscapeHudView
    lateinit var nest: LandscapeNest
    val animator = Animator()

    /** The host under the name the promo uses: its animation is the [animator]. */
    val landscapeController: LandscapeHost
        get() = this

    fun getAnimation(): Animator = animator

    /** The panels shown over the landscape. */
    val panelModel = PanelModel(stage.renderer.thread)

    /** The view mode; 0 is the app's own window. The radar and action buttons hide in modes 2 and 3. */
    var mode = 0

    val landscape: LandscapeContent
        get() = nest.landscape

    /** A fill of the stage's background colour, to show behind a landscape. */
    fun createBrush(): rs.lib.mp.pixi.ColorBox {
        val brush = rs.lib.mp.pixi.ColorBox()
        brush.color = stage.backgroundColor
        brush.setSize(stage.width, stage.height)
        return brush
    }

    /**
     * Counts the pauses asked for; the landscape plays only while the count is 0.
     */
    inner class Animator {
        var pauseCount = 0
            private set

        fun requestPause() {
            pauseCount++
            apply()
        }

        fun releasePause() {
            check(pauseCount > 0) { "releasePause() without requestPause()" }
            pauseCount--
            apply()
        }

        /** Drops every pause asked for, so the landscape plays. */
        fun reset() {
            pauseCount = 0
            apply()
        }

        private fun apply() {
            stage.renderer.thread.checkThread()
            nest.landscape.setPlay(pauseCount == 0)
        }
    }
}
