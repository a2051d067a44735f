package landscape.repository

import catalog.CategoryViewItem

/**
 * A source of organizer categories: it adds its categories to the organizer's list.
 */
interface LandscapeItemSource {
    fun addItems(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem>
}
