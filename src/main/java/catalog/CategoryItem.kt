package catalog

/**
 * A landscape in an organizer category: its id, the title shown and whether it is the selected one.
 */
class CategoryItem(val id: String) {
    var title: String? = null
    var selected = false
}
