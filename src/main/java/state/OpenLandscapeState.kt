package state

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Where the opening of a landscape file stands: its info, whether it opened (its manifest was read)
 * and whether it came as a content uri.
 */
class OpenLandscapeState {
    var landscapeInfo: LandscapeInfo? = null
    var isOpened = false
    var isPending = true
    var isContentUri = false
}
