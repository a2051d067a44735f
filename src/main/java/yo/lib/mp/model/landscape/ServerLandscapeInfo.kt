package yo.lib.mp.model.landscape

/**
 * What the landscape server says of a landscape of its showcase (whether it is premium).
 */
class ServerLandscapeInfo {
    var isPremium = false
}
