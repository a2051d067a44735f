package app.main

import util.Item
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The landscapes the host looks up by id (HostEnvironment's landscape lookup): the app's landscape
 * infos. An unknown id throws.
 */
object LandscapeCache {
    @JvmStatic
    fun find(id: String): Item = LandscapeInfoCollection.get(id)
}
