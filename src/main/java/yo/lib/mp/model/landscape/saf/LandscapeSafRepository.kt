package yo.lib.mp.model.landscape.saf

import yo.lib.mp.model.landscape.LandscapeFileRepository

/**
 * The user's landscapes kept in the folder picked through the Storage Access Framework
 * ([treePath], null until one is picked: then no new landscape can be made here).
 */
class LandscapeSafRepository : LandscapeFileRepository() {
    var treePath: String? = null

    override val root: String?
        get() = treePath
}
