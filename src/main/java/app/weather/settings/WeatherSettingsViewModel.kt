package app.weather.settings

import app.location.LocationInfo
import app.location.StationInfo
import app.weather.WeatherManager
import bundle.Arguments
import app.locale.ErrorMessages
import requests.OpenRequest
import rs.core.event.EventProperty
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

/**
 * Drives the weather settings summary for the current location: one row for current weather and
 * one for the forecast. The init block selects the current location, and every getter here then
 * requires it to be non-null. refresh and updateTitle rebuild the rows into headerTitle, and
 * openItem sends an OpenRequest carrying the location id through onActivityOpen.
 */
class WeatherSettingsViewModel : ViewModel() {
    /**
     * Must be assigned before openItem runs, or the lateinit access throws.
     */
    lateinit var onActivityOpen: (OpenRequest) -> Unit
    val headerTitle = EventProperty<List<SummaryItem>>(emptyList())
    val subtitle = EventProperty("Nimbus")
    private val settings = WeatherSettingsUtil()

    init {
        settings.selectCurrentLocation()
    }

    val currentStation: StationInfo?
        get() = requireLocation().station

    private fun disposeProperties() {
        headerTitle.dispose()
        subtitle.dispose()
    }

    private fun requireLocation(): LocationInfo {
        return checkNotNull(settings.currentInfo)
    }

    private fun updateItems() {
        val list = ArrayList<SummaryItem>()
        val i1 = SummaryItem(true, 0, ErrorMessages.get("Current weather"))
        val station = this.currentStation
        // Without a station, the summary names the provider stored for "current" on the location,
        // or the default request provider. With a station, it is the station summary. A null
        // result becomes "".
        i1.summary = if (station == null) {
            val provider = requireLocation().getStoredProvider("current") ?: WeatherManager.getDefaultRequestProvider("current")
            WeatherManager.resolveProviderName("current", provider)
        } else {
            StationsInfoSummaryUtil.buildStationSummary(station)
        } ?: ""
        list.add(i1)
        val i2 = SummaryItem(true, 1, ErrorMessages.get("Weather forecast"))
        i2.summary = settings.forecastProviderId
        list.add(i2)
        headerTitle.set(list)
    }

    fun refresh() {
        updateItems()
    }

    /**
     * @param index 0 for current weather, 1 for forecast
     */
    fun openItem(index: Int) {
        // Row 0 opens activity 1 and row 1 opens activity 2; any other index throws.
        val activityId = when(index) {
              0 ->  1
              1 -> 2
            else -> throw IllegalArgumentException("Unknown item $index")
        }
        val args = Arguments()
        args.putString("extra_location_id", requireLocation().id)
        val request = OpenRequest(activityId, args)
        onActivityOpen.invoke(request)
    }

    fun updateTitle() {
        subtitle.set(requireLocation().name)
        updateItems()
    }

    /**
     * Both dispose paths release the same two properties.
     */
    override fun dispose() {
        disposeProperties()
    }

    override fun onDispose() {
        disposeProperties()
    }

    companion object
}
