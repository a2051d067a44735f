package yo.lib.mp.model.ui

/**
 * What the landscape organizer hands back when it closes: the result code (14 surprise, 15 delete,
 * 16 duplicate, 17-19 edit horizon/pan/sky edge), the landscape chosen and the geo binding set.
 */
class LandscapeOrganizerResult(val resultCode: Int) {
    var selectedLandscapeId: String? = null
    var landscapeId: String? = null
    var surpriseId: String = ""
    var geoLandscapeBinding: String? = null
    var isLandscapeModified = false
    var isLandscapeUnlocked = false
    var isLandscapeCreated = false
    var isInvalidated = false
}
