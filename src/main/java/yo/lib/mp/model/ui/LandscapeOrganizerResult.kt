package yo.lib.mp.model.ui

/**
 * What the landscape organizer hands back when it closes: the selected landscape, an action code
 * for the window (14 surprise, 15 delete, 16 duplicate, 17-19 edit pages) and what changed.
 */
class LandscapeOrganizerResult(var selectedLandscapeId: String? = null) {
    var resultCode = 0
    var landscapeId: String? = null
    var surpriseId: String = ""
    var geoLandscapeBinding: String? = null
    var isLandscapeModified = false
    var isLandscapeUnlocked = false
    var isLandscapeCreated = false

    /**
     * The organizer's state no longer holds (its lists must be built anew on the next open).
     */
    var isInvalidated = false
}
