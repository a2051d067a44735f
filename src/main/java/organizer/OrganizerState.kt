package organizer

import landscapeargs.OrganizerArgs

/**
 * The landscape organizer's state as its arguments give it: the selected landscape and whether the
 * organizer is restricted (opened to pick a landscape only: no adding, selecting or deleting).
 */
class OrganizerState(val args: OrganizerArgs = OrganizerArgs()) {
    fun selectedId(): String? = args.toMap()[LandscapeOrganizerViewModel.SELECTED_LANDSCAPE_ID] as String?

    val restricted: Boolean
        get() = args.toMap()["restricted"] == true
}
