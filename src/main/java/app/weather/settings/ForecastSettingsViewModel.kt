/*
 * Backs a screen where the user picks a forecast weather provider, either globally or for one
 * location passed in through arguments. readArguments sets the location, the title and the
 * starting selection, and should run before items is first read, because the list is built once
 * and flags the entry matching selectedId at that moment. onItemSelected records the choice.
 * applyChanges then saves it directly, stores it for the preset location, or sends a
 * ConfirmRequest; the answer arrives through applyAndResetLocation or applyKeepLocation, which
 * save and call doneListener.
 */
package app.weather.settings

import app.location.LocationId
import app.location.LocationInfo
import app.weather.WeatherManager
import bundle.Arguments
import app.core.DebugFlags
import app.locale.ErrorMessages
import requests.ConfirmRequest
import rs.core.event.EventProperty
import rs.core.log
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel

class ForecastSettingsViewModel : ViewModel() {
    val titleProperty = EventProperty("")
    var doneListener: (() -> Unit)? = null
    var confirmListener: ((ConfirmRequest) -> Unit)? = null
    /**
     * Once a different id is picked this stays true, even if the user later returns to the
     * original entry.
     */
    private var selectionChanged = false
    /**
     * True only when arguments named a location, so applyChanges hands the choice to that
     * location's settings instead of the global provider.
     */
    private var locationPreset = false
    private val serviceTitle = ErrorMessages.get("Weather service")
    /**
     * Built on the first read of items and never rebuilt, so later selection changes do not move
     * the flag.
     */
    private val itemsLazy = lazy { buildItemList() }

    private val settings = WeatherSettingsUtil()

    private val selectedName: String
        get() {
            return WeatherManager.getProviderName(selectedId ?: WeatherManager.getDefaultProviderForRequest("forecast")) ?: ""
        }

    private var selectedId: String? = null

    init {
        selectedId = "default"
    }

    val location: LocationInfo
        get() = checkNotNull(settings.currentInfo)

    val items: List<ProviderItem>
        get() = itemsLazy.value

    /**
     * The "nws" entry appears only when the selected location's resolved name maps to a home
     * LocationId; an unresolved name counts as not home.
     */
    private fun buildItemList(): List<ProviderItem> {
        val result = ArrayList<ProviderItem>()
        val locationManager = YoModel.locationManager
        val id = locationManager.selectedLocationId
        val locationName = locationManager.resolveLocationName(id)
        val isHomeLocation = if (locationName != null) LocationId.of(locationName).isHome else false
        val options = getItemList(isHomeLocation)
        for (option in options) {
            val item = ProviderItem(option.id, option.name, option.note?.toString())
            item.weatherInfo = WeatherInfo()
            item.setFlagged(selectedId == option.id)
            result.add(item)
        }
        return result
    }

    /**
     * With reset true the location's own forecast provider is cleared first, so the global
     * provider stored next applies to it.
     */
    private fun saveChanges(resetLocationSettings: Boolean) {
        log("ForecastSettingsViewModel", "applyChanges: resetLocationSettings=" + resetLocationSettings)
        if (resetLocationSettings) {
            settings.resetProvider("forecast")
        }
        WeatherManager.setProviderId("forecast", selectedId)
    }

    private fun askToUseLocation() {
        val request = ConfirmRequest()
        request.message = ErrorMessages.format(
            "Do you want to use \"{0}\" for \"{1}\"?",
            selectedName, settings.currentInfo?.name
        )
        confirmListener?.invoke(request)
    }

    /**
     * Returns true only when a confirmation was requested and the caller must wait for the answer.
     * Without a selection change nothing is saved and doneListener is not called.
     */
    fun applyChanges(): Boolean {
        log("applyChanges(), selectionChanged=$selectionChanged")
        if (selectionChanged) {
            if (locationPreset) {
                settings.onForecastProviderSelected(selectedId, true)
                doneListener?.invoke()
                return false
            }
            // The location already has its own forecast provider, so the user is asked whether to
            // override it before anything is written.
            if (settings.getProviderValue("forecast") != null) {
                askToUseLocation()
                return true
            }
            saveChanges(false)
        }
        return false
    }

    fun confirmChanges(): Boolean {
        return applyChanges()
    }

    fun applyAndResetLocation() {
        saveChanges(true)
        doneListener?.invoke()
    }


    fun applyKeepLocation() {
        saveChanges(false)
        doneListener?.invoke()
    }

    fun onItemSelected(item: ProviderItem) {
        log("ForecastSettingsViewModel", "onItemSelected() " + item.providerId)
        val id = item.providerId
        if (selectedId != id) {
            selectionChanged = true
        }
        selectedId = id
    }

    fun readArguments(args: Arguments?) {
        // If the key exists but its value is null, the method returns early and selectedId keeps
        // its initial "default".
        if (args != null && args.containsKey("extra_location_id")) {
            val id = args.getString("extra_location_id") ?: return
            settings.setLocation(id)
            titleProperty.set(ErrorMessages.get("Weather forecast") + " - " + location.name)
            selectedId = settings.getProviderValue("forecast") ?: "default"
            locationPreset = true
        } else {
            settings.selectCurrentLocation()
            titleProperty.set(ErrorMessages.get("Weather forecast"))
            selectedId = WeatherManager.getStoredProviderId("forecast") ?: "default"
        }
    }

    override fun onDispose() {
        confirmListener = null
        doneListener = null
    }

    companion object {
        @JvmStatic
        fun getItemList(isHomeLocation: Boolean): List<Option> {
            val result = createItems(isHomeLocation)
            val list = ArrayList<Option>(result.size)
            for (i in result.indices) {
                val id = result[i]
                val name = WeatherManager.getProviderName(id) ?: ""
                val o = Option()
                o.note = if (id == "rallelix-nowcasting") "By Rallelix" else null
                o.id = id
                o.name = name
                if (i == 0) {
                    o.name = ErrorMessages.get("Default")
                }
                list.add(o)
            }
            return list
        }

        /**
         * Example: best-match providers [a, b] at a home location give [default, a, b, nws];
         * elsewhere [default, a, b].
         */
        fun createItems(isHomeLocation: Boolean): List<String> {
            var ids = WeatherManager.bestMatchProviders
            // The debug flag swaps the best-match list for the full default forecast provider
            // list.
            if (DebugFlags.debugForecastProviders) {
                ids = WeatherManager.defaultForecastProviders
            }
            val result = ArrayList<String>()
            result.add("default")
            for (id in ids) {
                result.add(id)
            }
            if (isHomeLocation) {
                result.add("nws")
            }
            return result
        }
    }
}
