package yo.app.view.ads

/**
 * Stand-in for the app-open ad, which the stand-in ad networks never show.
 */
class AppOpenAdOwner
