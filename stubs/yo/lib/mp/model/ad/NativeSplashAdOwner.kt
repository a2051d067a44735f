package yo.lib.mp.model.ad

/**
 * Stand-in for the owner of the native splash ad, which the stand-in ad networks never show.
 */
class NativeSplashAdOwner
