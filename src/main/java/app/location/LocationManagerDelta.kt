package app.location

/**
 * What a change of the location manager touched, carried by LocationManager.onChange.
 */
class LocationManagerDelta {
    @get:JvmName("homeChangedValue")
    var isHomeChanged = false
    var isSelectedChanged = false
    @get:JvmName("allChangedValue")
    var isAllChanged = false

    fun isHomeChanged(): Boolean = isHomeChanged

    fun isAllChanged(): Boolean = isAllChanged

    fun isHomeChange(): Boolean = isHomeChanged

    fun isSelectionChange(): Boolean = isSelectedChanged

    fun isInfoChange(): Boolean = isAllChanged

    /** The manager reports no change of the geo location apart from the home's. */
    fun isGeoChange(): Boolean = false

    fun hasChanges(): Boolean = isHomeChanged || isSelectedChanged || isAllChanged

    override fun toString(): String = "home=$isHomeChanged, selected=$isSelectedChanged"
}
