package app.main

import android.os.Bundle

/**
 * Opens a community landscape's card (or its comments) in the landscape organizer.
 */
class LandscapeCardController(private var organizer: LandscapeOrganizerController) {
    fun attach(controller: LandscapeOrganizerController) {
        organizer = controller
    }

    fun open(landscapeId: String) {
        val args = Bundle()
        args.putString("landscapeId", landscapeId)
        organizer.openLandscapeOrganizer(args, null)
    }

    fun openComments(url: String) {
        val args = Bundle()
        args.putString("commentsUrl", url)
        organizer.openLandscapeOrganizer(args, null)
    }
}
