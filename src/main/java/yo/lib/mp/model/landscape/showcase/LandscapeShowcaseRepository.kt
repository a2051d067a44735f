package yo.lib.mp.model.landscape.showcase

/**
 * The landscape showcase (the catalogue of landscapes to pick from), kept by the model
 * (YoModel.showcaseRepo).
 */
class LandscapeShowcaseRepository
