/*
 * Turns the station list that a StationsMapViewModel loads into a state and an item list for the
 * settings screen. The constructor points the model at the location in the arguments and
 * subscribes to its stationsState. load asks for the stations, and each final result sets state
 * and items, then calls onLoaded. dispose detaches the listener.
 */
package app.weather.settings

import app.host.StationListState
import bundle.Arguments
import result.LoadResult
import rs.core.event.ObservableValue

/**
 * The weather stations near a location, as the current-weather settings list them: loaded from
 * the weather server's station list (StationsMapViewModel) around the point and location in
 * [args] ("extraLatitudeId", "extraLongitudeId", "extraCityResolvedId").
 */
class StationListController(args: Arguments) {
    private val model = StationsMapViewModel()
    private var items: List<StationItem> = emptyList()
    private var state = StationListState.IDLE
    private var onLoaded: (() -> Unit)? = null
    private var onItemChanged: ((StationItem) -> Unit)? = null

    /** The station whose details were asked for (showInfo). */
    val infoRequests = ObservableValue<StationItem>()

    /**
     * This is kept in a field so that dispose can remove the same function instance that init
     * added.
     */
    private val stationsListener: (LoadResult<List<StationItem>>?) -> Unit = { onStationsResult(it) }

    init {
        // This throws when the arguments hold no city id. A missing latitude or longitude reaches
        // the model as NaN.
        model.args = StationsMapViewModel.createLocationArgs(
            args.getDouble("extraLatitudeId"),
            args.getDouble("extraLongitudeId"),
            checkNotNull(args.getString("extraCityResolvedId"))
        )
        model.stationsState.add(stationsListener)
    }

    fun getItems(): List<StationItem> = items

    fun getState(): StationListState = state

    fun setOnLoaded(callback: (() -> Unit)?) {
        onLoaded = callback
    }

    fun setOnItemChanged(callback: ((StationItem) -> Unit)?) {
        onItemChanged = callback
    }

    fun load() {
        model.loadStations()
    }

    fun showInfo(item: StationItem) {
        infoRequests.dispatch(item)
    }

    fun dispose() {
        model.stationsState.remove(stationsListener)
        model.dispose()
        onLoaded = null
        onItemChanged = null
    }

    private fun onStationsResult(result: LoadResult<List<StationItem>>?) {
        if (result == null) return
        // A loading result only sets LOADING; onLoaded waits for the final result.
        if (result.isLoading) {
            state = StationListState.LOADING
            return
        }
        val data = result.data
        // On an error the earlier items stay, so getItems may return an old list while the state
        // is ERROR.
        if (data == null) {
            state = StationListState.ERROR
        } else {
            state = StationListState.LOADED
            items = data
        }
        onLoaded?.invoke()
    }
}
