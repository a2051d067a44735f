package guide

/**
 * How the launch guide runs: forced (even after the first launch), full screen, skippable.
 */
class GuideSettings(val controller: AndroidGuideController) {
    var forceShow = false
    var isFullScreen = false
        private set
    var isSkipable = true
        private set

    fun setFullScreen(value: Boolean) {
        isFullScreen = value
    }

    fun setSkipable(value: Boolean) {
        isSkipable = value
    }
}
