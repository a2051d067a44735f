package yo.lib.mp.model.landscape

/**
 * What a landscape says about itself: its [name], [type] ("native", "picture"...) and the cover
 * image shown for it.
 */
class LandscapeManifest(var name: String? = null, var type: String = "native") {
    var coverId: String? = null
}
