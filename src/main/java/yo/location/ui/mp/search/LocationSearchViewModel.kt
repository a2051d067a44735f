package yo.location.ui.mp.search

import android.os.Bundle
import locationsearch.LocationPermissionRequest
import locationsearch.OpenActivityRequest
import locationsearch.ToastMessage
import rs.core.event.ObservableValue
import rs.core.event.Signal
import searchresult.LocationSearchResult

/**
 * The location search's state and the requests it makes of its host (hide, result, permission,
 * activities, toasts).
 */
class LocationSearchViewModel(private val isInitialHomeSearch: Boolean) {
    val onHide = ObservableValue<Boolean>()
    val onResult = ObservableValue<LocationSearchResult>()
    val onPermissionRequest = ObservableValue<LocationPermissionRequest>()
    val onOpenActivity = ObservableValue<OpenActivityRequest>()
    val onToast = ObservableValue<ToastMessage>()
    val onOpened = Signal()
    val onClosed = Signal()

    var query = ""
        private set

    var lastResult: LocationSearchResult? = null
        private set

    fun isInitialHomeSearch(): Boolean = isInitialHomeSearch

    fun setQuery(value: String) {
        query = value
    }

    /**
     * The location settings screen closed: the search may use the location now.
     */
    fun onLocationSettingsResult() {
    }

    fun onPropertiesResult(extras: Bundle) {
    }

    /**
     * The host took the picked location: the search closes.
     */
    fun onResult(result: LocationSearchResult) {
        lastResult = result
        onHide.dispatch(true)
    }
}
