package store

import rs.core.file.AppDirs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeFileRepository

/**
 * The landscape storages by name: "author" is where the user's own landscapes are made (the
 * landscape manager's disk repository), "recent" where the landscapes opened from files are kept.
 */
object LandscapeStorageFactory {
    fun create(name: String): LandscapeStorage = when (name) {
        "author" -> LandscapeStorage(name) { (YoModel.landscapeManager.diskRepo as? LandscapeFileRepository)?.root }
        "recent" -> LandscapeStorage(name) { AppDirs.getRootPath() + "/recent_landscapes" }
        else -> throw IllegalArgumentException("Unknown landscape storage: $name")
    }
}
