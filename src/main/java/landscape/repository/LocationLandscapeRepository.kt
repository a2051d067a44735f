/*
 * Builds a "Nearby" category from the landscape entries in the LocationInfo passed to
 * setLocationInfo. Each server entry becomes a LandscapeViewItem whose id is resolved from the
 * server id, with thumbnails set and hasManifest taken from LandscapeInfoCollection. addItems
 * leaves the category out entirely when there are no items. setLocationInfo must be called before
 * addItems, since the lateinit field is read there.
 */
package landscape.repository

import app.location.LocationData
import app.location.LocationInfo
import app.core.AppContext
import app.locale.ErrorMessages
import catalog.CategoryItem
import catalog.CategoryViewItem
import catalog.LandscapeViewItem
import rs.core.p
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo

class LocationLandscapeRepository: LandscapeItemSource {
    private lateinit var myLocationInfo: LocationInfo

    private fun buildItems(
        source: Array<LocationData.Landscape>?
    ): MutableList<LandscapeViewItem> {
        val with = ArrayList<LandscapeViewItem>()
        // Missing landscape data yields an empty list, so addItems adds no category.
        if (source == null) {
            return with
        }
        for (item in source) {
            // The resolved id becomes the item id and the info lookup key; the raw server id is
            // kept separately as serverId.
            val id = LandscapeServer.resolvePhotoLandscapeId(item.id)
            val landscapeItem = LandscapeViewItem(id)
            landscapeItem.title = item.title
            // Throws IllegalStateException if a server entry has no id.
            landscapeItem.serverId = item.id ?: error("Required value was null.")
            landscapeItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(item.id)
            val itemInfo = LandscapeInfoCollection.getOrNull(id)
            landscapeItem.editable = true
            landscapeItem.nightThumbnail = item.getThumbnail(LandscapeViewInfo.ID_NIGHT)
            landscapeItem.visible = true
            // hasManifest is only ever set to true here; otherwise it keeps the LandscapeViewItem
            // default.
            if (itemInfo != null && itemInfo.hasManifest) {
                landscapeItem.hasManifest = true
            }
            with.add(landscapeItem)
        }
        return with
    }

    private fun loadItems(): MutableList<CategoryItem> {
        val time = AppContext.time()

        val locationInfo = myLocationInfo
        val serverInfos = locationInfo.data.landscapeItems
        val out_items = ArrayList<CategoryItem>()
        val items = buildItems(serverInfos)
        p("LocationLandscapeRepository", "loadItems: started. server info count ${serverInfos?.size}")
        out_items.addAll(items)
        val time1 = AppContext.time()
        p("LocationLandscapeRepository", "loadItems: finished in ${time1 - time} ms with ${items.size} items")
        return out_items
    }

    override fun addItems(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("near", ErrorMessages.translate("Nearby"))
        val items = loadItems()
        if (items.isNotEmpty()) {
            category.items.addAll(items)
        }
        // An empty result leaves the list unchanged rather than adding an empty "Nearby" category.
        if (items.isEmpty()) {
            return list
        }
        list.add(category)
        return list
    }

    fun setLocationInfo(locationInfo: LocationInfo) {
        this.myLocationInfo = locationInfo
    }
}
