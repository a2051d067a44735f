package catalog

/**
 * Items of a category that stand for no landscape yet: the empty slots a category shows while its
 * landscapes load.
 */
object CategoryItemFactory {
    fun create(categoryId: String, id: String): CategoryItem {
        val item = CategoryItem("$categoryId:$id")
        item.isPlaceholder = true
        return item
    }
}
