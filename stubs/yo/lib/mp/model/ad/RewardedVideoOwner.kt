package yo.lib.mp.model.ad

/**
 * Stand-in for the owner of the rewarded video ad, which the stand-in ad networks never show.
 */
class RewardedVideoOwner
