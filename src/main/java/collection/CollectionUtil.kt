package collection

/** Collection helpers under the names the scenes call. */
object CollectionUtil {
    /** The items of [items] as a list, in their order. */
    fun <T> listOf(items: Array<T>): List<T> = items.asList()
}
