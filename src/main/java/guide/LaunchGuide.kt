package guide

/**
 * The first-launch guide: it opens the help popup.
 */
class LaunchGuide(controller: AndroidGuideController, val settings: GuideSettings) : Guide(controller) {
    override fun start() {
        controller.fragment.openHelp()
        finish()
    }
}
