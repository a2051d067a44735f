package catalog

import rs.core.event.Event

/**
 * The change events of a category's list: an item was removed from, or replaced at, [index].
 */
object CategoryItemEvents {
    class ItemEvent(type: String, val index: Int, val item: CategoryItem) : Event(type)

    fun itemRemoved(index: Int, item: CategoryItem): ItemEvent = ItemEvent("itemRemoved", index, item)

    fun itemUpdated(index: Int, item: CategoryItem): ItemEvent = ItemEvent("itemUpdated", index, item)
}
