package yo.lib.mp.model.landscape.author

import rs.core.event.ObservableValue

/**
 * Tells that the landscape storage changed as a whole (its folder was picked or forgotten); the
 * value is the folder's uri.
 */
object LandscapeStorageNotifier {
    val onMajorChange = ObservableValue<Any?>(null)
}
