package app.main

import android.os.Bundle
import bundleutils.bundleToMap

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
        openOrganizer(args)
    }

    /**
     * Opens the landscape's card with [extras] added to its arguments.
     */
    fun openPage(landscapeId: String, extras: Bundle?) {
        val args = Bundle()
        args.putString("landscapeId", landscapeId)
        if (extras != null) args.putAll(extras)
        openOrganizer(args)
    }

    fun openLink(url: String) = openComments(url)

    fun openComments(url: String) {
        val args = Bundle()
        args.putString("commentsUrl", url)
        openOrganizer(args)
    }

    /** Opens the organizer through the window, as its menu row does: a landscape picked there opens in the window. */
    private fun openOrganizer(args: Bundle) = organizer.mainFragment.win.openLandscapeOrganizer(null, bundleToMap(args))
}
