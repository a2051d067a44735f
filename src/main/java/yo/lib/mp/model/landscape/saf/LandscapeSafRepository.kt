package yo.lib.mp.model.landscape.saf

import yo.lib.mp.model.landscape.LandscapeDiskRepository

/**
 * The user's landscapes kept in the folder picked through the Storage Access Framework.
 */
class LandscapeSafRepository : LandscapeDiskRepository
