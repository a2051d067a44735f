package yo.lib.mp.model.landscape

/**
 * What a landscape says about itself: its [name], [type] ("native", "picture"...) and the cover
 * image shown for it.
 */
class LandscapeManifest(var name: String? = null, var type: String = "native") {
    var coverId: String? = null

    /** The version of the manifest format; versions below 2 always blur the mask outline. */
    var formatVersion = 2

    /** The settings of the landscape's main view. */
    val defaultView = LandscapeViewManifest(this)

    /** The actions the landscape offers through the HUD's actions button; null when it has none. */
    var actions: List<String>? = null
}
