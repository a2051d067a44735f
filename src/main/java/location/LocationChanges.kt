package location

/**
 * What changed in a geo location since its last dispatch: changed is set for more than the
 * coordinates.
 */
class LocationChanges {
    @JvmField
    var changed = false
}
