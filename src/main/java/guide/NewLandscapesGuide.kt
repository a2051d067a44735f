package guide

/**
 * Shows the new landscapes: opens the landscape organizer.
 */
class NewLandscapesGuide(controller: AndroidGuideController) : Guide(controller) {
    override fun start() {
        controller.fragment.win.openLandscapeOrganizer()
        finish()
    }
}
