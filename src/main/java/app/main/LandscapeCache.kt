package app.main

import util.Item

/**
 * The landscapes the host looks up by id (HostEnvironment's landscape lookup): one item an id,
 * kept once made.
 */
object LandscapeCache {
    private val items = HashMap<String, Item>()

    @JvmStatic
    fun find(id: String): Item = synchronized(items) {
        items.getOrPut(id) { LandscapeItem(id) }
    }

    private class LandscapeItem(val landscapeId: String) : Item
}
