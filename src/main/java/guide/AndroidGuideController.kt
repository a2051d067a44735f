package guide

import app.main.MainFragment
import yo.core.options.LaunchStats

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
     * Starts the launch guide on the app's first launch.
     */
    fun startOnLaunch() {
        start(GuideSettings(this))
    }

    /**
     * The launch guide; unless forced it runs only on the first launch and when no guide runs.
     */
    fun start(settings: GuideSettings) {
        if (!settings.forceShow && (LaunchStats.getLaunchCount() > 1 || current != null)) return
        startGuide(LaunchGuide(this, settings))
    }

    fun onGuideFinished(guide: Guide) {
        if (current === guide) current = null
    }

    fun dispose() {
        current = null
    }
}
