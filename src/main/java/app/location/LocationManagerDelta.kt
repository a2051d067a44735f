package app.location

/**
 * What a change of the location manager touched, carried by LocationManager.onChange.
 */
class LocationManagerDelta {
    var isHomeChanged = false
    var isSelectedChanged = false
    var isAllChanged = false

    fun hasChanges(): Boolean = isHomeChanged || isSelectedChanged || isAllChanged

    override fun toString(): String = "home=$isHomeChanged, selected=$isSelectedChanged"
}
