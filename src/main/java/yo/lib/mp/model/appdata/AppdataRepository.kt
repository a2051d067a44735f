package yo.lib.mp.model.appdata

/**
 * The app data files the app server hands out, kept by the model (YoModel.appdataRepo).
 */
class AppdataRepository
