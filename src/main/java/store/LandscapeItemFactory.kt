package store

import catalog.LandscapeViewItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Makes the organizer item of a landscape the app knows: its title is the manifest's name.
 */
object LandscapeItemFactory {
    fun create(categoryId: String, info: LandscapeInfo): LandscapeViewItem {
        val item = LandscapeViewItem(info.id)
        item.title = info.manifest.name
        item.hasManifest = info.hasManifest
        item.builtIn = LandscapeInfo.isNative(info.id)
        if (LandscapeInfo.isRemote(info.id)) {
            val shortId = LandscapeServer.getShortId(info.id)
            item.serverId = shortId
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
        }
        return item
    }
}
