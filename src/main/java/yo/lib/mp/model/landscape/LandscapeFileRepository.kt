package yo.lib.mp.model.landscape

/**
 * The user's landscapes kept as files in the app's own folder.
 */
class LandscapeFileRepository : LandscapeDiskRepository
