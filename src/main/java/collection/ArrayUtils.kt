package collection

/** Array helpers under the names the scenes call. */
object ArrayUtils {
    /** [value] is one of [array]'s items. */
    fun <T> contains(array: Array<T>, value: T): Boolean = array.contains(value)
}
