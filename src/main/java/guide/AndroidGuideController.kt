package guide

import app.main.MainFragment

/**
 * Runs the main screen's guides one at a time.
 */
class AndroidGuideController(val fragment: MainFragment) {
    private var current: Guide? = null

    fun currentGuide(): Guide? = current

    fun startGuide(guide: Guide) {
        current = guide
        guide.start()
    }

    /**
     * The launch guide: none is due on a plain launch.
     */
    fun startOnLaunch() {
    }

    fun onGuideFinished(guide: Guide) {
        if (current === guide) current = null
    }

    fun dispose() {
        current = null
    }
}
