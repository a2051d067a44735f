package catalog

/**
 * A landscape item with what the organizer shows of it: its thumbnails (the day one and the night
 * view's), its id on the landscape server, and whether its manifest is known on the device.
 */
class LandscapeViewItem(id: String) : CategoryItem(id) {
    var serverId: String? = null
    var thumbnailUrl: String? = null
    var nightThumbnail: String? = null
    var editable = false
    var visible = true
    var hasManifest = false
}
