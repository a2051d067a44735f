/*
 * Backs a weather settings screen by publishing observable rows: summaries of the current-weather,
 * forecast and location sources, toggles for extra parameters, and a fix-weather row. Each row is
 * rebuilt from WeatherManager and a WeatherSettingsUtil store. onViewCreated fills every row,
 * clicks go out as ActionEvents on actions, and onActivityResult applies the store and reloads the
 * rows when the screen returns. Moving to the Rallelix providers goes through confirmSourceChange,
 * which either asks the host via onSourceConfirm or calls initSources to switch and reload.
 */
package app.weather.settings

import app.locale.ErrorMessages
import app.location.LocationInfo
import app.weather.WeatherManager
import ui.ActionEvent
import ui.DialogData
import ui.ParameterItem
import ui.ToggleItem
import rs.core.event.ObservableValue
import rs.core.event.ObservableProperty
import rs.core.log
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.StationsInfoSummaryUtil

class WeatherSettingsViewModel2 : ViewModel() {
    val currentWeather = ObservableProperty(SummaryItem(false))
    val forecastWeather = ObservableProperty(SummaryItem(false))
    val fixWeather = ObservableProperty(ParameterItem(false))

    val waterTemperature = ObservableProperty(ToggleItem(false))
    val uvIndex = ObservableProperty(ToggleItem(false))
    val rainChance = ObservableProperty(ToggleItem(false))

    /**
     * Carries navigation requests to the view; onPropertyClick is the only place here that
     * dispatches into it.
     */
    val actions = ObservableValue<ActionEvent>()
    private val settingsStore = WeatherSettingsUtil()
    /**
     * Host-supplied callbacks that receive dialog data; both are cleared in onDispose.
     */
    var onWeatherConfirm: ((DialogData) -> Unit)? = null
    var onSourceConfirm: ((DialogData) -> Unit)? = null
    val locationSummary = ObservableProperty(SummaryItem(false))

    /**
     * With reset, the store's pending choices for both providers are dropped before the switch;
     * every row except the fix-weather row is then rebuilt to show the new providers.
     */
    private fun initSources(reset: Boolean) {
        if (reset) {
            settingsStore.resetProvider("current")
            settingsStore.resetProvider("forecast")
        }
        // Switch both providers to Rallelix
        WeatherManager.setProviderId("current", "rallelix-nowcasting")
        WeatherManager.setProviderId("forecast", "rallelix")
        loadParameterItems()
        loadCurrentWeather()
        loadForecast()
        loadLocationSummary()
    }

    /**
     * Reads the location's own current provider rather than the global one: a station, when
     * present, replaces the provider name, and a null provider with no station gives the localized
     * Default.
     */
    private fun buildSummary(): String {
        val sb = StringBuilder()
        val providerId = requireLocation().getProviderId("current")
        val station = requireLocation().station
        if (station != null) {
            sb.append(StationsInfoSummaryUtil.buildStationSummary(station))
        } else {
            sb.append(resolveSourceName(providerId))
        }
        return sb.toString()
    }

    /**
     * Accepts exactly the plain and the nowcasting Rallelix ids; null gives false.
     */
    private fun matchesRallelix(id: String?) = "rallelix" == id || "rallelix-nowcasting" == id

    /**
     * A null id means no override and reads as the localized Default; an id WeatherManager cannot
     * name gives an empty string instead of null.
     */
    private fun resolveSourceName(id: String?): String {
        val providerId = id
        val tmp = if (providerId == null) ErrorMessages.getString("Default") else WeatherManager.getProviderName(providerId)
        return tmp ?: ""
    }

    private fun isRainSupported(): Boolean {
        // Only the forecast provider matters for rain chance. Either the active forecast provider
        // or the pending stored choice being Rallelix is enough.
        var forecastSupporting = matchesRallelix(WeatherManager.getProviderIdFor("forecast"))
        val providerId = settingsStore.getProviderValue("forecast")
        if (providerId != null && matchesRallelix(providerId)) {
            forecastSupporting = true
        }
        return forecastSupporting
    }

    private fun areCurrentSourcesSupported(): Boolean {
        // Both stored providers must already be Rallelix. A null pending value means "unchanged", so
        // it does not block support.
        val currentSupporting = isRallelixSource(WeatherManager.getStoredProviderId("forecast")) && isRallelixSource(WeatherManager.getStoredProviderId("current"))
        val currentSupported = settingsStore.getProviderValue("current")
        val forecastSupported = settingsStore.getProviderValue("forecast")
        // Example: stored current "rallelix-nowcasting", stored forecast "rallelix", pending
        // current null and pending forecast some other id gives true and false, so the result is
        // false.
        val pending = (currentSupported == null || isRallelixSource(currentSupported)) && (forecastSupported == null || isRallelixSource(forecastSupported))
        return currentSupporting && pending
    }

    /**
     * Unlike loadForecast, an id with no known name leaves the summary empty instead of Default,
     * and a station on the location replaces the provider name entirely.
     */
    private fun loadCurrentWeather() {
        currentWeather.set(SummaryItem(true, 0, ErrorMessages.getString("Current weather")).apply {
            val forecastId = WeatherManager.getStoredProviderId("current")
            val station = requireLocation().station
            if (station != null) {
                summary = StationsInfoSummaryUtil.buildStationSummary(station)
            } else {
                val name = if (forecastId != null) WeatherManager.getProviderName(forecastId) ?: "" else ErrorMessages.getString("Default")
                summary = name
            }
        })
    }

    private fun loadForecast() {
        val name = WeatherManager.getStoredProviderId("forecast")?.let {
            WeatherManager.getProviderName(it) ?: ErrorMessages.getString("Default")
        } ?: ErrorMessages.getString("Default")

        forecastWeather.set(SummaryItem(true, 1, ErrorMessages.getString("Weather forecast")).apply {
            summary = name
        })
    }

    /**
     * Joins the current part from buildSummary and the forecast name with " / ". Example: no
     * station, current null, forecast "rallelix" gives Default / <name of rallelix>. Default
     * appears alone only when both ids and the station are null.
     */
    private fun loadLocationSummary() {
        locationSummary.set(SummaryItem(true, 5, settingsStore.currentInfo?.name).apply {
            val sb = StringBuilder()
            val currentId = requireLocation().getProviderId("current")
            val forecastId = requireLocation().getProviderId("forecast")
            if (currentId == null && forecastId == null && requireLocation().station == null) {
                sb.append(ErrorMessages.getString("Default"))
            } else {
                sb.append(buildSummary())
                sb.append(" / ").append(resolveSourceName(forecastId))
            }
            summary = sb.toString()
        })
    }

    /**
     * The row is selected only when the selected location id is exactly "#home"; only
     * onViewCreated loads it.
     */
    private fun loadFixWeather() {
        val locationManager = YoModel.locationManager
        fixWeather.set(ParameterItem(true).apply {
            title = ErrorMessages.getString("Fix Weather")
            selected = "#home" == locationManager.selectedLocationId
        })
    }

    /**
     * Water temperature and UV index share one check that needs both providers on Rallelix, while
     * rain chance looks at the forecast side alone, so rain can be supported when the other two
     * are not.
     */
    private fun loadParameterItems() {
        val sourcesAreSupported = areCurrentSourcesSupported()
        waterTemperature.set(ToggleItem(true).apply {
            id = 2
            title = ErrorMessages.getString("Water temperature")
            isSupported = sourcesAreSupported
            isEnabled = !isUnsupported
        })

        uvIndex.set(ToggleItem(true).apply {
            id = 3
            title = ErrorMessages.getString("UV index")
            isSupported = sourcesAreSupported
            isEnabled = !isUnsupported
        })

        rainChance.set(ToggleItem(true).apply {
            id = 4
            title = ErrorMessages.getString("Rain chance")
            isSupported = isRainSupported()
            isEnabled = !isUnsupported
        })
    }

    /**
     * Throws IllegalStateException while the store has no current location, so every loader that
     * reads the location depends on one being selected.
     */
    fun requireLocation(): LocationInfo {
        return checkNotNull(settingsStore.currentInfo)
    }


    /**
     * Codes 1 and 2 apply the store's pending settings and code 3 only reloads; any other code
     * returns false and reloads nothing. The codes match the action ids 1, 2 and 3 that
     * onPropertyClick dispatches.
     */
    fun onActivityResult(requestCode: Int): Boolean {
        log("WeatherSettingsViewModel", "handleActivityResult: $requestCode")
        when (requestCode) {
            1 -> {
                settingsStore.applySettings()
            }
            2 -> {
                settingsStore.applySettings()
            }
            3 -> {
            }
            else -> {
                return false
            }
        }
        loadCurrentWeather()
        loadForecast()
        loadParameterItems()
        loadLocationSummary()
        return true
    }


    fun isRallelixSource(forecastSource: String?): Boolean {
        return "rallelix" == forecastSource || "rallelix-nowcasting" == forecastSource
    }

    /**
     * Switching a toggle off does nothing. Switching it on builds a two-paragraph message naming
     * the parameter and the Rallelix service and hands it to onWeatherConfirm, which is skipped
     * when unset.
     */
    fun showRallelixOnlyWarning(checked: Boolean, state: ParameterItem) {
        if (!checked) return
        val checkedName = state.title.toString()
        var dialogMessage = ErrorMessages.format("Parameter \"{0}\" is provided by \"{1}\" weather service only.", checkedName, WeatherManager.getProviderName("rallelix"))
        dialogMessage += "\n\n"
        dialogMessage += ErrorMessages.format("Receive weather from \"{0}\"?", WeatherManager.getProviderName("rallelix"))
        val dialogData = DialogData().apply {
            message = dialogMessage
        }
        onWeatherConfirm?.invoke(dialogData)
    }

    /**
     * Drops pending choices before switching, unlike confirmSourceChange, which calls initSources
     * without a reset.
     */
    fun refresh() {
        initSources(true)
    }

    /**
     * Only the toggle rows are rebuilt; the summary rows keep their current text.
     */
    fun onLocationChanged() {
        loadParameterItems()
    }

    /**
     * Row 0 maps to action 1, row 1 to 2 and row 5 to 3; any other id still dispatches, with
     * action -1.
     */
    fun onPropertyClick(id: Int) {
        log("WeatherSettingsViewModel", "onPropertyClick: $id")
        val actionId = when (id) {
            0 -> 1
            1 -> 2
            5 -> 3
            else -> -1
        }
        actions.dispatch(ActionEvent(actionId))

    }

    /**
     * Selecting the location comes first, since loadCurrentWeather and loadLocationSummary call
     * requireLocation.
     */
    fun onViewCreated() {
        log("WeatherSettingsViewModel", "onViewCreated")
        settingsStore.selectCurrentLocation()

        loadCurrentWeather()
        loadForecast()
        loadFixWeather()
        loadParameterItems()
        loadLocationSummary()
    }

    /**
     * Releases every observable and drops the host callbacks, so the disposed model holds no
     * references to the view's lambdas.
     */
    override fun onDispose() {
        waterTemperature.dispose()
        uvIndex.dispose()
        rainChance.dispose()
        currentWeather.dispose()
        forecastWeather.dispose()
        fixWeather.dispose()
        actions.dispose()
        onWeatherConfirm = null
        onSourceConfirm = null
        locationSummary.dispose()
    }

    fun onViewDestroyed() {
        log("WeatherSettingsViewModel", "onViewDestroyed")
    }

    fun refreshParameters() {
        loadParameterItems()
    }

    fun confirmSourceChange() {
        val currentForecastSource = settingsStore.getProviderValue("current")
        val forecastForecastSource = settingsStore.getProviderValue("forecast")
        // A null stored value counts as Rallelix, since it leaves the provider unchanged.
        val supported = (forecastForecastSource == null || isRallelixSource(forecastForecastSource)) && (currentForecastSource == null || isRallelixSource(currentForecastSource))
        // A non-Rallelix choice needs confirmation, so nothing is switched here. The caller's
        // onSourceConfirm handles it.
        if (!supported) {
            // The message names the Rallelix service and the location; a missing location passes
            // its name on as null.
            val locationName = WeatherManager.getProviderName("rallelix")
            val dialogData = DialogData().apply {
                message = ErrorMessages.format("Do you want to use \"{0}\" for \"{1}\"?", locationName, settingsStore.currentInfo?.name)
            }
            onSourceConfirm?.invoke(dialogData)
            return
        }
        initSources(false)
    }

    companion object {
    }
}
