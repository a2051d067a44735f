package yo.location.ui.mp.search

import android.content.Context
import android.os.Bundle
import app.core.AppContext
import app.locale.ErrorMessages
import app.location.LocationId
import app.location.LocationInfoLoadTask
import app.location.ServerLocationInfoRequest
import app.location.SuggestionsTask
import locationsearch.LocationPermissionRequest
import locationsearch.OpenActivityRequest
import locationsearch.ToastMessage
import rs.core.event.ObservableValue
import rs.core.event.Signal
import searchresult.LocationSearchResult
import util.LocationPermission
import yo.lib.mp.model.YoModel

/**
 * The location search's state and the requests it makes of its host (hide, result, permission,
 * activities, toasts). A query runs SuggestionsTask; a pick loads the place (LocationInfoLoadTask),
 * adds it to the recent locations and hands it on as the result; "use my location" lets the home
 * follow the device, asking for the permission and the location settings first where needed.
 * onChange goes out when the query, the suggestions or the recent locations' names change.
 */
class LocationSearchViewModel(private val isInitialHomeSearch: Boolean) {
    val onHide = ObservableValue<Boolean>()
    val onResult = ObservableValue<LocationSearchResult>()
    val onPermissionRequest = ObservableValue<LocationPermissionRequest>()
    val onOpenActivity = ObservableValue<OpenActivityRequest>()
    val onToast = ObservableValue<ToastMessage>()
    val onOpened = Signal()
    val onClosed = Signal()
    val onChange = Signal()

    var query = ""
        private set

    var suggestions: List<SuggestionsTask.Suggestion> = emptyList()
        private set

    var lastResult: LocationSearchResult? = null
        private set

    private var suggestionsTask: SuggestionsTask? = null
    private var loadTask: LocationInfoLoadTask? = null
    private var myLocationPending = false

    fun isInitialHomeSearch(): Boolean = isInitialHomeSearch

    /**
     * The recent locations, as the location manager lists them.
     */
    val recentIds: List<String>
        get() = YoModel.locationManager.recentIds.toList()

    fun recentName(id: String): String = LocationId.find(id)?.name ?: id

    /**
     * A new query replaces the running search; an empty one lists nothing.
     */
    fun setQuery(value: String) {
        if (value == query) return
        query = value
        suggestionsTask?.let {
            it.onFinishSignal.clear()
            it.cancel()
        }
        suggestionsTask = null
        suggestions = emptyList()
        if (value.isBlank()) {
            onChange.dispatch()
            return
        }
        val task = SuggestionsTask(value)
        suggestionsTask = task
        task.onFinishSignal.add {
            suggestionsTask = null
            suggestions = task.suggestions?.toList() ?: emptyList()
            onChange.dispatch()
        }
        onChange.dispatch()
        task.start()
    }

    /**
     * Loads the picked place; once it is known it joins the recent locations and is the result.
     */
    fun pick(locationId: String) {
        loadTask?.cancel()
        val request = ServerLocationInfoRequest(locationId)
        request.source = "search"
        val task = LocationInfoLoadTask(request)
        loadTask = task
        task.onFinishSignal.add {
            if (loadTask === task) loadTask = null
            val info = task.locationInfo
            if (task.isCancelled) return@add
            if (!task.isSuccess || info == null) {
                onToast.dispatch(ToastMessage(ErrorMessages["Error"]))
                return@add
            }
            val locationManager = YoModel.locationManager
            locationManager.addRecent(info.id)
            locationManager.apply()
            onResult.dispatch(LocationSearchResult(info.id, isInitialHomeSearch))
        }
        task.start()
    }

    /**
     * The home follows the device's location, once the permission is granted and location is on.
     */
    fun useMyLocation() {
        if (!LocationPermission.hasPermission()) {
            onPermissionRequest.dispatch(LocationPermissionRequest { grantResults ->
                if (LocationPermission.isGranted(grantResults)) useMyLocation()
            })
            return
        }
        if (!isLocationEnabled()) {
            myLocationPending = true
            // 12: the system's location settings.
            onOpenActivity.dispatch(OpenActivityRequest(12))
            return
        }
        val locationManager = YoModel.locationManager
        locationManager.setFixedHomeId2(null)
        locationManager.geoLocationOn = true
        locationManager.updateGeoWatching()
        locationManager.apply()
        onResult.dispatch(LocationSearchResult("#home", isInitialHomeSearch))
    }

    private fun isLocationEnabled(): Boolean {
        val manager = AppContext.getContext().getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        return manager.isLocationEnabled
    }

    /**
     * Opens the properties of a recent location (9: the location properties screen).
     */
    fun openProperties(locationId: String) {
        onOpenActivity.dispatch(OpenActivityRequest(9, mapOf("locationId" to locationId)))
    }

    /**
     * The location settings screen closed: "use my location" goes on if location is on now.
     */
    fun onLocationSettingsResult() {
        if (!myLocationPending) return
        myLocationPending = false
        if (isLocationEnabled()) useMyLocation()
    }

    /**
     * The properties screen changed a location: the recent locations show it anew.
     */
    fun onPropertiesResult(extras: Bundle) {
        onChange.dispatch()
    }

    /**
     * The host took the picked location: the search closes.
     */
    fun onResult(result: LocationSearchResult) {
        lastResult = result
        onHide.dispatch(true)
    }

    fun dispose() {
        suggestionsTask?.cancel()
        loadTask?.cancel()
    }
}
