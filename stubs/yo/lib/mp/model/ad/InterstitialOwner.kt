package yo.lib.mp.model.ad

/**
 * Stand-in for the owner of the interstitial ad, which the stand-in ad networks never show.
 */
class InterstitialOwner
