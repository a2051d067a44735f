/*
 * Describes one location query by id, with flags for all, server, landscape and station info and a
 * list of landscape items. toString joins the id, each set flag and one line per item with its id,
 * version and path.
 */
package app.location

class LocationQuery(private val id: String) {
    @JvmField
    var all = false

    /**
     * Reads and writes the same flag as all.
     */
    var changed: Boolean
        get() = all
        set(value) {
            all = value
        }
    private var server = false
    private var landscape = false
    private var stationInfo = false
    private val landscapeItems = ArrayList<Landscapes.LandscapeItem>()

    fun isLandscape(): Boolean = landscape

    fun setServer(value: Boolean) {
        server = value
    }

    fun setStationInfo(value: Boolean) {
        stationInfo = value
    }
    
    fun getId(): String = id

    fun getLandscapeItems(): List<Landscapes.LandscapeItem> = landscapeItems

    /**
     * Adding an item is the only way landscape becomes true.
     */
    fun addLandscapeItem(item: Landscapes.LandscapeItem) {
        landscape = true
        landscapeItems.add(item)
    }

    override fun toString(): String {
        var s = "id=$id"
        if (all) s += ", all"
        if (server) s += ", server"
        if (landscape) s += ", landscape"
        if (stationInfo) s += ", stationInfo"
        if (landscapeItems.size != 0) {
            s += ", landscapeItems...\n"
            for (item in landscapeItems) {
                s += "${item.getId()}/version=${item.version}/${item.path}\n"
            }
        }
        return s
    }
}

/**
 * The location id (getId).
 */
val LocationQuery.id: String
    get() = getId()
