package searchresult

/**
 * The location picked in the location search; isInitialHome when it was the first home search.
 */
class LocationSearchResult(private val locationId: String?, private val isInitialHome: Boolean) {
    fun locationId(): String? = locationId

    fun isInitialHome(): Boolean = isInitialHome
}
