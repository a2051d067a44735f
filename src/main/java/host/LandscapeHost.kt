package host

import app.gl.GlView
import app.landscape.LandscapeNest
import landscape.LandscapeContent

/**
 * The GL view's landscape side: the [nest] the landscape shows in and the [animator] that plays
 * it while nothing asks for a pause.
 */
class LandscapeHost(val view: GlView, val nest: LandscapeNest) {
    val animator = Animator()

    val landscape: LandscapeContent
        get() = nest.landscape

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

        private fun apply() {
            view.threadController.checkThread()
            nest.landscape.setPlay(pauseCount == 0)
        }
    }
}
