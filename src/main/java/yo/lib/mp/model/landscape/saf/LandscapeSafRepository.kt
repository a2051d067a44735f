package yo.lib.mp.model.landscape.saf

import yo.lib.mp.model.landscape.LandscapeFileRepository

/**
 * The user's landscapes kept in the folder picked through the Storage Access Framework
 * ([treePath], null until one is picked); a new one is made in the app's files and saved to the
 * picked folder (SaveLandscapeTask).
 */
class LandscapeSafRepository : LandscapeFileRepository() {
    var treePath: String? = null
}
