/*
 * Drives a current-weather settings screen where the user picks either a weather provider or a
 * weather station, keeping at most one row selected across both lists, and then persists that
 * choice. initFromExtras must run first: it picks global or per-location mode, builds the provider
 * and station list controllers, and loads stations. Clicks arrive through the on… methods, and
 * requests for dialogs, messages, links, the map or finishing leave through callbacks registered
 * with the setters. Back presses go through applyChanges, which may first offer a forecast
 * provider in a three-choice dialog. providerChanged, fromExtraLocation, forecastSaved and
 * rallelixDeclined carry state between these steps.
 */
package app.weather.settings

import bundle.Arguments
import app.core.DebugFlags
import requests.OpenRequest as ActivityRequest
import app.host.ActivityResult
import app.host.DialogRequest
import app.host.StationListState
import app.location.StationInfo
import app.location.getName
import app.location.getTitle
import app.location.isPrivate
import app.logging.AppLogger
import app.map.MapSupport
import app.locale.ErrorMessages
import time.TimeUtil
import app.weather.WeatherManager
import rs.core.event.ObservableValue
import rs.core.log
import rs.lib.mp.ui.ViewModel as BaseViewModel
import yo.lib.mp.model.YoModel

/**
 * View model for the screen; nothing that reads the stations or providers works until
 * initFromExtras has assigned both controllers.
 */
class CurrentWeatherSettingsViewModel : BaseViewModel() {

    /**
     * Assigned in setupProviders; it owns the provider rows and the selected provider id.
     */
    private lateinit var providerListController: CurrentWeatherProviderListController
    /**
     * Assigned in setupStations; stationItems and stationListState read straight from it.
     */
    private lateinit var stationListController: StationListController

    // Listeners
    private var onProviderChanged: ((ProviderItem) -> Unit)? = null
    private var onItemChanged: ((TaggedText) -> Unit)? = null
    private var onDialogRequested: ((DialogRequest) -> Unit)? = null
    private var onMessageRequested: ((String) -> Unit)? = null
    private var onLinkRequested: ((String) -> Unit)? = null
    private var onMapRequested: ((ActivityRequest) -> Unit)? = null
    private var onStationSelectedListener: ((StationItem) -> Unit)? = null
    private var onStationLicenseLocked: (() -> Unit)? = null
    private var onStationDialogRequested: ((DialogRequest) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null

    // Data
    private var extras: Arguments? = null
    /**
     * Set by onProviderSelected and cleared by saveStationSelection, so it means a provider was
     * picked after the last station pick.
     */
    private var providerChanged = false
    /**
     * Set only when the forecast offer is accepted in global mode; it lets saveSelection(true)
     * also reset the forecast provider.
     */
    private var forecastSaved = false
    /**
     * True once initFromExtras received a location id; it switches saving from global settings to
     * that location's settings.
     */
    private var fromExtraLocation = false

    /**
     * Filled by initFromExtras and disposed in onDispose.
     */
    private val title = ObservableValue("")
    private val serviceName = ErrorMessages.get("Weather service")
    private val providerPage = HeaderItem(serviceName, "p")
    private val providerItems = ArrayList<ProviderItem>()
    /**
     * Lazy because currentProviderName needs a resolved location, which exists only after
     * initFromExtras; reading it earlier throws from checkNotNull.
     */
    private val mapPage = lazy {
        HeaderItem(currentProviderName, "s").apply {
            setButtonVisible(MapSupport.isAvailable())
            setButtonText(ErrorMessages.get("Map"))
        }
    }
    private val addStationItem = lazy {
        TaggedText(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, content = ErrorMessages.get("Add your weather station"))
    }

    val mapPageValue: HeaderItem get() = mapPage.value
    /**
     * Throws if read before initFromExtras, because the station controller is lateinit.
     */
    val stationItems: List<StationItem> get() = stationListController.getItems()
    val stationListState: StationListState get() = stationListController.getState()
    private val settingsUtil = WeatherSettingsUtil()
    val titleValue get() = title
    /**
     * Request code 11 is the one onStationMapClick sends, so this handles the station chosen on
     * the map.
     */
    fun onActivityResult(result: ActivityResult) {
        when (result.requestCode) {
            11 -> {
                result.getData()
                val id = result.getData().getString("station_id")
                // The returned id is matched against each row's providerId; with no match, the
                // result is ignored.
                val stationItem = stationListController.getItems().firstOrNull { it.providerId == id } ?: return
                saveStationSelection(stationItem)
                onStationSelectedListener?.invoke(stationItem)
            }
        }
    }

    /**
     * Returns what applyChanges returns; true keeps the screen open while a dialog, message or
     * finish callback takes over.
     */
    fun onBackPressed(): Boolean {
        log("CurrentWeatherSettingsViewModel", "onBackPressed: providerChanged=$providerChanged, stationSelected=${hasSelectedStation()}")
        return applyChanges()
    }

    fun onLinkClick() {
        log("CurrentWeatherSettingsViewModel", "onLinkClick")
        onLinkRequested?.invoke("https://www.pwsweather.com")
    }

    /**
     * Saves with reset set to true, so the stored current provider is reset before the selected id
     * is written globally.
     */
    fun onForecastChosen() {
        saveSelection(true)
        onFinish?.invoke()
    }

    fun onSaveWithoutForecast() {
        saveSelection(false)
        onFinish?.invoke()
    }

    /**
     * Marks the provider as changed and clears any station row, so only one row stays selected.
     */
    fun onProviderSelected(item: ProviderItem) {
        log("CurrentWeatherSettingsViewModel", "onProviderSelected: $item")
        setProvider(item.providerId)
        providerChanged = true
        deselectStation()
        // In per-location mode, the location's station is also cleared, so the provider takes
        // effect for it.
        if (fromExtraLocation) {
            settingsUtil.setStation(null, null, true)
        }
        checkSelection()
    }

    fun refreshStations() {
        // Skipped when extras turned station settings off.
        if (!shouldShowStations()) return
        stationListController.load()
    }

    fun onStationClick(item: StationItem) {
        // A premium station needs an unlimited license; otherwise the locked callback fires and
        // nothing is saved.
        if (item.isPremium() && !YoModel.licenseManager.isUnlimited) {
            onStationLicenseLocked?.invoke()
            return
        }
        val station = item.getStationInfo()
        // A private station is saved only once the user confirms the warning dialog through its
        // first action.
        if (station != null && station.isPrivate() && station != null) {
            val request = DialogRequest()
            request.message = buildReceiveWarning(station)
            request.action1 = { saveStationSelection(item) }
            onStationDialogRequested?.invoke(request)
        } else {
            saveStationSelection(item)
        }
    }

    fun onStationInfoClick(item: StationItem) {
        stationListController.showInfo(item)
    }

    fun onStationMapClick() {
        log("CurrentWeatherSettingsViewModel", "onStationMapButtonClick")
        // Without a resolved location, no map request is sent.
        val latLon = settingsUtil.getLocationPoint()
        val location = settingsUtil.getResolvedLocation() ?: return
        val requestArgs = StationMapViewModel.createArgs(latLon.getLatitude(), latLon.getLongitude(), location.getId())
        val request = ActivityRequest(11, requestArgs)
        onMapRequested?.invoke(request)
    }

    /**
     * Persists the station pick: the provider row is cleared, then the station and its provider
     * code go to settingsUtil.
     */
    fun onStationChosen(item: StationItem) {
        log("CurrentWeatherSettingsViewModel", "onStationSelected: $item")
        // Reaching here with a locked station throws IllegalStateException; onStationClick guards
        // against it.
        if (item.isPremium() && !YoModel.licenseManager.isUnlimited) {
            error("Locked station selected")
        }
        deselectProvider()
        // An empty providerId gives a null provider code instead of the station's own provider id.
        val providerCode = if ("" == item.providerId) null else item.getStationProviderId()
        val station = item.getStationInfo()
        settingsUtil.setStation(providerCode, station, true)
        checkSelection()
    }

    /**
     * Must run before the other methods; providers are set up before stations, and both need
     * settingsUtil to be initialised here first.
     */
    fun initFromExtras(extrasArgs: Arguments?) {
        extras = extrasArgs
        val locationId = extrasArgs?.getString("extra_location_id")

        if (locationId == null) {
            settingsUtil.initDefault()
            title.setValue(ErrorMessages.get("Current weather"))
        } else {
            fromExtraLocation = true
            settingsUtil.initForLocation(locationId)
            // In per-location mode, the location must resolve, or checkNotNull throws.
            val location = checkNotNull(settingsUtil.getResolvedLocation())
            title.setValue(ErrorMessages.get("Current weather") + " - " + location.getName())
        }

        setupProviders()
        setupStations()
    }

    fun setOnItemChanged(callback: ((TaggedText) -> Unit)?) {
        onItemChanged = callback
    }

    fun setOnMapRequested(callback: ((ActivityRequest) -> Unit)?) {
        onMapRequested = callback
    }

    fun setOnStationSelected(callback: ((StationItem) -> Unit)?) {
        onStationSelectedListener = callback
    }

    fun setOnDialogRequested(callback: ((DialogRequest) -> Unit)?) {
        this.onDialogRequested = callback
    }

    fun setOnMessageRequested(callback: ((String) -> Unit)?) {
        this.onMessageRequested = callback
    }

    fun setOnStationDialogRequested(callback: ((DialogRequest) -> Unit)?) {
        this.onStationDialogRequested = callback
    }

    fun setOnLinkRequested(callback: ((String) -> Unit)?) {
        this.onLinkRequested = callback
    }

    fun setOnStationLicenseLocked(callback: (() -> Unit)?) {
        this.onStationLicenseLocked = callback
    }

    fun setProvider(value: String) {
        providerListController.setSelectedId(value)
    }

    fun setOnStationsLoaded(callback: (() -> Unit)?) {
        stationListController.setOnLoaded(callback)
    }

    fun setOnFinish(callback: (() -> Unit)?) {
        this.onFinish = callback
    }

    /**
     * With a location from extras, this saves the choice directly, or first offers Rallelix as the
     * forecast provider. Without one, it acts only when the provider changed and no station is
     * selected. It returns true when the screen must stay open, because a dialog, a message or the
     * finish callback now handles it.
     */
    fun applyChanges(): Boolean {
        // Example in global mode: a provider was changed, no station is selected, no forecast
        // offer applies, and the location already stores a current provider. saveOrAskForecast
        // then posts a question and returns false, so this returns true.
        val isStationSelected = hasSelectedStation()
        if (fromExtraLocation) {
            // Per-location mode with neither a station pick nor a provider change lets the screen
            // close without saving.
            if (!isStationSelected && !providerChanged) {
                // nothing changed
                return false
            }

            // The Rallelix offer applies only to provider choices. A station selection skips it.
            if (!isStationSelected && shouldShowRallelixRecommendation()) {
                // recommend to set rallelix as forecast provider
                showRallelixDialog()
                return true
            }

            // Both a station pick and a provider choice without an offer end here, saving to the
            // location and finishing.
            saveProviderSettings()
            onFinish?.invoke()
            return true
        }

        log("applyChanges(), providerChanged=$providerChanged, stationSelected=$isStationSelected, shouldShowRallelixRecommendation=${shouldShowRallelixRecommendation()}")
        // In global mode, a station pick needs no work here, because onStationChosen already saved
        // it.
        if (providerChanged && !isStationSelected) {
            // when the current weather provider is changed
            if (shouldShowRallelixRecommendation()) {
                // recommend to set rallelix as forecast provider
                showRallelixDialog()
                return true
            }

            if (!saveOrAskForecast()) {
                return true
            }
        }

        return false
    }

    /**
     * Checks only in debug builds; if the provider and station lists together hold more than one
     * selected row, it logs both list sizes and throws.
     */
    fun checkSelection() {
        if (!DebugFlags.isDebug) {
            return
        }
        val providerListSelectedCount = providerItems.filter { it.isSelected }.size
        val stationListSelectedCount = stationItems.filter { it.isSelected }.size
        if (providerListSelectedCount + stationListSelectedCount > 1) {
            AppLogger.setInt("providerItems.size", providerItems.size)
            AppLogger.setInt("stationItems.size", stationItems.size)
            error("too many items selected")
        }
    }

    /**
     * Releases the listeners, the title and both controllers; the controllers are lateinit, so
     * this needs initFromExtras to have run.
     */
    override fun onDispose() {
        providerItems.clear()
        title.dispose()
        onProviderChanged = null
        onItemChanged = null
        onFinish = null
        onDialogRequested = null
        onMessageRequested = null
        onLinkRequested = null
        onMapRequested = null
        onStationSelectedListener = null
        onStationLicenseLocked = null
        onStationDialogRequested = null
        providerListController.dispose()
        stationListController.dispose()
    }

    val addStationItemValue: TaggedText
        get() = addStationItem.value

    val providerPageValue: HeaderItem
        get() = providerPage

    val providerItemsValue: MutableList<ProviderItem>
        get() = providerItems

    /**
     * Holds the provider controller's selected id, such as "default", not a display name.
     */
    val selectedProviderName: String
        get() = providerListController.getSelectedId()

    /**
     * Throws if no resolved location exists; the result is the location name, " - ", and the
     * localized "Weather stations".
     */
    val currentProviderName: String
        get() = checkNotNull(settingsUtil.getResolvedLocation()).getName() + " - " + ErrorMessages.get("Weather stations")

    /**
     * reset clears the stored current provider. It also clears the forecast provider, but only if
     * this screen set Rallelix as the forecast earlier.
     */
    private fun saveSelection(reset: Boolean) {
        if (reset) {
            settingsUtil.resetProvider("current")
            if (forecastSaved) {
                settingsUtil.resetProvider("forecast")
            }
        }

        // Always writes the selected id as the global current provider, whatever the reset flag
        // was.
        WeatherManager.setProviderId("current", selectedProviderName)
    }

    /**
     * At most one provider row is selected, so clearing the first one found leaves none; listeners
     * are told so the row redraws.
     */
    private fun deselectProvider() {
        val selected = providerItems.firstOrNull { it.isSelected }
        if (selected != null) {
            selected.isSelected = false
            onItemChanged?.invoke(selected)
        }
    }

    private fun deselectStation() {
        val selected = stationItems.firstOrNull { it.isSelected }
        if (selected != null) {
            selected.isSelected = false
            onItemChanged?.invoke(selected)
        }
    }

    /**
     * Order matters: clearing both lists before marking the chosen row keeps a single selection.
     * onStationChosen then persists the pick and checks the selection count.
     */
    private fun saveStationSelection(item: StationItem) {
        providerChanged = false
        deselectProvider()
        deselectStation()

        // The row is found again by providerId, because the item passed in may come from a dialog
        // or the map, not from the list itself.
        val selected = stationItems.firstOrNull { it.providerId == item.providerId }
        if (selected != null) {
            selected.isSelected = true
            onItemChanged?.invoke(selected)
        }

        onStationChosen(item)
    }

    private fun hasSelectedStation(): Boolean {
        return stationItems.any { it.isSelected }
    }

    private fun shouldShowStations(): Boolean {
        // Station settings are allowed when extras are null or the flag is absent.
        return extras?.getBoolean("allow_station_settings", true) ?: true
    }

    private fun setupProviders() {
        val location = checkNotNull(settingsUtil.getLocation())
        val resolvedLocation = checkNotNull(settingsUtil.getResolvedLocation())
        val provider = WeatherManager.getProviderId("current")
        // Per-location mode uses the location's own current provider; global mode uses the global
        // one.
        val setting = if (fromExtraLocation) {
            resolvedLocation.getProviderId("current")
        } else {
            provider
        }
        // When the location already has a station, the controller gets an empty name instead of a
        // provider id; otherwise a null setting falls back to "default".
        val name = if (resolvedLocation.getStation() != null) "" else setting ?: "default"
        providerListController = CurrentWeatherProviderListController(location, name)
        // The controller's selections reach the screen's item listener through
        // onProviderSelectedCallback.
        providerListController.onItemSelected.add { onProviderSelectedCallback(it) }
        providerItems.clear()
        providerItems.addAll(providerListController.getItems())
        providerListController.refresh()
    }

    private fun setupStations() {
        val args = createStationArgs()
        stationListController = StationListController(args)
        stationListController.setOnItemChanged { onStationSelectedCallback(it) }
        if (shouldShowStations()) {
            stationListController.load()
        }
    }

    /**
     * Latitude and longitude are always passed; the resolved id and the night flag, computed for
     * the current time, are passed only when a resolved location exists.
     */
    private fun createStationArgs(): Arguments {
        return Arguments().apply {
            val latLon = settingsUtil.getLocationPoint()
            putDouble("extraLatitudeId", latLon.getLatitude())
            putDouble("extraLongitudeId", latLon.getLongitude())
            val location = settingsUtil.getResolvedLocation()
            if (location != null) {
                putString("extraCityResolvedId", location.getId())
                val time = TimeUtil.now()
                putBoolean("extraIsNight", settingsUtil.isNight(time, location))
            }
        }
    }

    /**
     * The first action saves "rallelix" as the forecast as well, the second saves without it, and
     * the third only records the decline and keeps the screen open.
     */
    private fun showRallelixDialog() {
        val name = WeatherManager.getProviderName("rallelix")
        val message = ErrorMessages.format("Receive Weather Forecast from \"{0}\" as well?", name)
        val request = DialogRequest()
        request.message = message
        request.action1 = { acceptForecastCallback() }
        request.action2 = { skipForecastCallback() }
        request.action3 = { declineRallelixCallback() }
        onDialogRequested?.invoke(request)
    }

    /**
     * Returns false after asking when the location already stores a current provider; otherwise it
     * saves globally without a reset and returns true, so the caller may finish.
     */
    private fun saveOrAskForecast(): Boolean {
        if (settingsUtil.getProviderId("current") != null) {
            askUseCurrentProvider()
            return false
        }

        saveSelection(false)
        return true
    }

    private fun askUseCurrentProvider() {
        val name = selectedProviderDisplayName
        // Falls back to an empty name when no resolved location exists.
        val providerName = settingsUtil.getResolvedLocation()?.getName() ?: ""
        val message = ErrorMessages.format("Do you want to use \"{0}\" for \"{1}\"?", name, providerName)
        onMessageRequested?.invoke(message)
    }

    private fun saveProviderSettings() {
        val name = selectedProviderName
        // The second argument is true only when no station row is selected.
        settingsUtil.applyProvider(name, !hasSelectedStation(), true)
    }

    private var rallelixDeclined = false

    /**
     * Once declined, shouldShowRallelixRecommendation returns false for the rest of this view
     * model's life, so the next back press saves normally.
     */
    private fun declineRallelixCallback() {
        rallelixDeclined = true
    }

    /**
     * In per-location mode the forecast goes into the location's settings and the screen finishes;
     * in global mode it finishes only if saveOrAskForecast saved.
     */
    private fun acceptForecastCallback() {
        if (fromExtraLocation) {
            settingsUtil.setForecastProvider("rallelix", true)
            saveProviderSettings()
            onFinish?.invoke()
            return
        }
        forecastSaved = true
        WeatherManager.setProviderId("forecast", "rallelix")
        if (saveOrAskForecast()) {
            onFinish?.invoke()
        }
    }

    private fun skipForecastCallback() {
        if (fromExtraLocation) {
            saveProviderSettings()
            onFinish?.invoke()
            return
        }
        if (saveOrAskForecast()) {
            onFinish?.invoke()
        }
    }

    /**
     * Offered only when a Rallelix current provider is chosen and Rallelix is not already the forecast
     * provider. The forecast setting checked is the location's own in extras mode, and the global
     * one otherwise.
     */
    private fun shouldShowRallelixRecommendation(): Boolean {
        // Example: selected "rallelix-nowcasting" with the forecast provider set to something else
        // gives true, unless the offer was declined.
        if (rallelixDeclined) {
            return false
        }
        val currentProvider = selectedProviderName
        val isRallelix = "rallelix" == currentProvider || "rallelix-nowcasting" == currentProvider
        if (fromExtraLocation) {
            return isRallelix && "rallelix" != settingsUtil.getProviderId("forecast")
        }
        return isRallelix && "rallelix" != WeatherManager.getProviderId("forecast")
    }

    private val selectedProviderDisplayName: String
        get() {
            // "default" is first mapped to the default current provider id, then named; a missing
            // name becomes an empty string.
            val providerId = selectedProviderName
            return WeatherManager.getProviderName(
                if (providerId == "default") WeatherManager.getDefaultProviderId("current") else providerId
            ) ?: ""
        }

    /**
     * Passes each provider selection to both the item listener and the provider listener.
     */
    private fun onProviderSelectedCallback(item: ProviderItem) {
        onItemChanged?.invoke(item)
        onProviderChanged?.invoke(item)
    }

    private fun onStationSelectedCallback(item: StationItem) {
        onItemChanged?.invoke(item)
    }

    companion object {
        /**
         * When title and name are equal, only the name is shown, so title "A" and name "A" give
         * "A" and not "A A"; a null name becomes empty.
         */
        fun buildReceiveWarning(stationInfo: StationInfo): String {
            var text = stationInfo.getTitle() + " " + stationInfo.getName()
            if (stationInfo.getTitle() == stationInfo.getName()) {
                text = stationInfo.getName() ?: ""
            }
            // For a one-line warning, trimIndent drops the leading and trailing blank lines and
            // the five-space indent, which leaves the warning, one empty line, then the question.
            return ("\n     " + ErrorMessages.format("Private Weather Stations may not be reliable.") + "\n\n\n     ").trimIndent() +
                ErrorMessages.format("Do you really want to receive the weather from \"{0}\"?", text)
        }
    }
}
