package yo.lib.mp.model.landscape

/**
 * What changed in a landscape's info: its [manifest] (and the custom settings in it).
 */
class LandscapeInfoDelta(val manifest: Boolean = true)
