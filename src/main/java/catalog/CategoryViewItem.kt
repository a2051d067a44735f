package catalog

/**
 * An organizer category as the organizer shows it: its title, its landscapes, and which of its
 * controls (title, select, add, more, delete) are shown. A placeholder category waits for its
 * landscapes to load.
 */
class CategoryViewItem(val id: String, val title: String?) {
    var showTitle = false
    var showSelect = false
    var showAdd = false
    var showMore = false
    var showDelete = false
    var isPlaceholder = false
    var items: MutableList<CategoryItem> = ArrayList()
}
