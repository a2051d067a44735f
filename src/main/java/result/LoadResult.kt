package result

/**
 * Where a load stands: loading, done with its [data], or failed with an error [message].
 */
class LoadResult<T> private constructor(val isLoading: Boolean, val data: T?, val message: String?) {
    val isError: Boolean
        get() = !isLoading && data == null

    companion object {
        fun <T> loading(): LoadResult<T> = LoadResult(true, null, null)

        fun <T> success(data: T): LoadResult<T> = LoadResult(false, data, null)

        fun <T> error(message: String?): LoadResult<T> = LoadResult(false, null, message)
    }
}
