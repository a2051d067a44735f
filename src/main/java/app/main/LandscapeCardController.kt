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

    /**
     * Opens the landscape's card with [extras] added to its arguments.
     */
    fun openPage(landscapeId: String, extras: Bundle?) {
        val args = Bundle()
        args.putString("landscapeId", landscapeId)
        if (extras != null) args.putAll(extras)
        organizer.openLandscapeOrganizer(args, null)
    }

    fun openLink(url: String) = openComments(url)

    fun openComments(url: String) {
        val args = Bundle()
        args.putString("commentsUrl", url)
        organizer.openLandscapeOrganizer(args, null)
    }
}
