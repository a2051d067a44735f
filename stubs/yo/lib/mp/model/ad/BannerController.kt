package yo.lib.mp.model.ad

/**
 * STAND-IN for the window's banner ad controller (ad networks are not rebuilt here): the stand-in
 * networks have no banner to place, so it holds nothing.
 */
class BannerController
