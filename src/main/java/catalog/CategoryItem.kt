package catalog

/**
 * A landscape in an organizer category: its id, the title shown, whether it is the selected one,
 * and what the category lets the user do with it.
 */
open class CategoryItem(val id: String) {
    var title: String? = null
    var selected = false

    /** A landscape the app ships (it can't be deleted). */
    var builtIn = false
    var deletable = false

    /** The title is shown on the item. */
    var showTitle = false

    /** An empty slot the category shows until its landscapes are loaded. */
    var isPlaceholder = false

    /** The item shows its edit controls (delete). */
    var isEditing = false
        private set

    fun setEditing(value: Boolean) {
        isEditing = value
    }

    override fun toString(): String = "CategoryItem, id=$id"
}
