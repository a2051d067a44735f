package organizer

import app.main.CommentInfo
import app.main.CommentUriParser
import landscapeargs.OrganizerArgs
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The landscape organizer's state as its arguments give it: the selected landscape, a comments link
 * and whether the organizer is restricted (opened to pick a landscape only: no adding, selecting or
 * deleting).
 */
class OrganizerState(val args: OrganizerArgs = OrganizerArgs()) {
    /** The landscape of a card opened (a landscape link's, a comments link's page, as the showcase lists it), else the window's. */
    fun selectedId(): String? =
        ((args.toMap()["landscapeId"] ?: commentInfo?.link) as String?)?.let { LandscapeServer.resolveLinkId(it) }
            ?: args.toMap()[LandscapeOrganizerViewModel.SELECTED_LANDSCAPE_ID] as String?

    /** A comments link's landscape page and comment (LandscapeCardController.openComments); null for none. */
    val commentInfo: CommentInfo?
        get() = (args.toMap()["commentsUrl"] as String?)?.let { CommentUriParser.parse(it) }

    val restricted: Boolean
        get() = args.toMap()["restricted"] == true
}
