/*
 * Builds the list of current-weather provider items for one location, tracks which item is
 * selected, and fills each item with that provider's current weather. initItems builds the
 * provider ids, the options and the ProviderItems in the same order, then applies the initial
 * selection. loadWeatherAsync starts one WeatherLoadTask per provider inside a parallel
 * CompositeTask. Each finished task goes through handleItemTask to updateItemWithWeather, which
 * stores a WeatherInfo and dispatches the changed item on itemChangedSignal. Selection changes are
 * dispatched on the same signal, and dispose removes listeners and cancels a running load.
 */
package app.weather.settings

import k5.SunMoonStateComputer
import app.core.DebugFlags
import app.locale.ErrorMessages
import app.location.LocationId
import app.location.LocationInfo
import app.location.LocationManager
import rs.core.event.ObservableValue
import rs.core.logDebug
import rs.core.logInfo
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import app.time.Settings
import weather.Distance
import weather.DistanceResolver
import app.weather.WeatherLoadTask
import app.weather.WeatherManager
import app.weather.WeatherRequest
import weather.WeatherText
import weather.cache.CurrentWeatherRecord as CachedWeatherRecord
import cache.WeatherCacheRecord
import cache.getLocationId
import cache.isLoaded
import cache.isUpToDate
import yo.lib.mp.model.YoModel

/**
 * The primary constructor is private, so callers must use the secondary constructor, which also
 * builds the items and resolves the default provider.
 */
class CurrentWeatherProviderListController private constructor(private var locationInfo: LocationInfo) {
    @JvmField
    var itemChangedSignal = ObservableValue<ProviderItem>()

    /**
     * Non-null only while a load runs; loadWeatherAsync throws while it is set, and
     * onLoadAllFinish or dispose reset it.
     */
    private var loadingTask: CompositeTask? = null
    private var items: List<ProviderItem> = emptyList()
    private val weatherRequester: DistanceResolver = DistanceResolver()
    /**
     * Weather keyed by option id; the info for the resolved default provider is also stored under
     * "default".
     */
    private var weatherByProvider: MutableMap<String, WeatherInfo> = mutableMapOf()
    private val distanceCalculator: Lazy<SunMoonStateComputer> = lazy { SunMoonStateComputer() }
    /**
     * providerIds and providerInfos are built in the same order with "default" at index 0, so an
     * index found in one addresses the other.
     */
    private var providerIds: List<String> = emptyList()
    private var providerInfos: List<ForecastOption> = emptyList()
    private var selectedProviderId: String = "default"
    private var isNearby: Boolean = false
    /**
     * Provider the location resolves to for current weather, set in the secondary constructor; may
     * be null.
     */
    private var defaultProviderId: String? = null

    /**
     * Runs once the whole group has finished; detaching its listeners and clearing loadingTask
     * lets loadWeatherAsync run again.
     */
    private val onLoadAllFinish: (TaskEvent) -> Unit = {
        logInfo("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        val task = this.loadingTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            this.loadingTask = null
        }
    }

    private val onItemFinish: (TaskEvent) -> Unit = { event ->
        this.handleItemTask(event)
    }

    /**
     * A null provider id is treated as the default entry, and an id not in providerIds falls back
     * to index 0, the default option. A missing or unloaded record still produces an entry with no
     * weather and an empty distance, so the item's earlier weather is replaced rather than kept.
     */
    private fun updateItemWithWeather(providerId: String?, cacheRecord: WeatherCacheRecord?) {
        val providerId2 = providerId ?: "default"
        var i = this.providerIds.indexOf(providerId2)
        if (i == -1) {
            i = 0
        }
        val info = this.providerInfos.get(i)

        val weatherInfo = WeatherInfo()
        weatherInfo.weather = null
        weatherInfo.distance = Distance.empty()
        if (cacheRecord != null && cacheRecord.isLoaded) {
            // A loaded record is cast to a current-weather record; a record of any other type
            // makes the cast throw.
            val record = cacheRecord as CachedWeatherRecord
            val weather = record.weather
            weatherInfo.weather = WeatherText.format(weather, false, false)
            // Uses the isNearby flag computed once in initItems.
            weatherInfo.distance = weatherRequester.resolve(weather, isNearby)

            // the default entry is described by the provider it resolves to
            if (providerId2 == "default") {
                // Looks up the location stored in the record; if its server info names a current
                // provider, that provider's display name becomes the option description and the
                // item's provider code.
                val locationInfo2 = LocationId.find(record.getLocationId())
                if (locationInfo2 != null) {
                    val serverInfo = locationInfo2.getServerInfo()
                    if (serverInfo.findProviderId("current") != null) {
                        info.description = WeatherManager.getProviderDisplayName("current", serverInfo.findProviderId("current"))
                        this.items.find { it.getProviderId() == providerId2 }?.providerCode = info.description?.toString()
                    }
                }
            }
        }
        this.weatherByProvider.put(info.id, weatherInfo)

        // When this update is for the location's resolved default provider, the same info is also
        // stored under "default".
        if (this.defaultProviderId == providerId) {
            this.weatherByProvider.put("default", weatherInfo)
        }

        logDebug(
            "CurrentWeatherProviderListController",
            "updateItemWithWeather: " + providerId2 + ", w=" + weatherInfo
        )
        // An id with no matching item dispatches nothing, but the info is still kept in
        // weatherByProvider.
        val foundItem = this.items.find { listItem -> listItem.getProviderId() == providerId2 }
        foundItem?.let {
            it.setWeatherInfo(weatherInfo)
            itemChangedSignal.dispatch(it)
        }
    }

    companion object {
        /**
         * Builds one ForecastOption per id from getProviderIds, in the same order. The option at
         * index 0 is named with the localized "Default" text instead of a provider name, and a
         * provider with no known name gets an empty name.
         */
        @JvmStatic
        fun createItems(): List<ForecastOption> {
            val providerIds = getProviderIds()
            val list = ArrayList<ForecastOption>(providerIds.size)
            var i: Int = 0
            val size = providerIds.size
            while (i < size) {
                val providerId = providerIds.get(i)
                var providerName = WeatherManager.getProviderName(providerId)
                if (providerName == null) {
                    providerName = ""
                }

                val info = ForecastOption()
                if (providerId == "rallelix-nowcasting") {
                    info.description = "By Rallelix"
                }
                info.id = providerId
                info.name = providerName
                if (i == 0) {
                    info.name = ErrorMessages.get("Default")
                }

                list.add(info)
                i++
            }
            return list
        }

        /**
         * With three current providers this returns four ids, and "default" is always at index 0.
         */
        fun getProviderIds(): List<String> {
            val providerIds = WeatherManager.currentProviderIds
            val arrayList = ArrayList<String>()
            arrayList.add("default")
            arrayList.addAll(listOf(*providerIds))
            return arrayList
        }
    }

    /**
     * Only listeners are removed; items and any running load stay as they are.
     */
    fun clear() {
        this.itemChangedSignal.removeAll()
    }

    /** An item changed: selected, deselected or given its weather (itemChangedSignal). */
    val onItemSelected: ObservableValue<ProviderItem>
        get() = itemChangedSignal

    fun setSelectedId(providerId: String) = selectProvider(providerId)

    fun getSelectedId(): String = getSelectedProviderId()

    /** Loads each provider's weather now (loadWeatherAsync). */
    fun refresh() = loadWeatherAsync()

    /**
     * Removing the finish listeners before cancel keeps onLoadAllFinish from running on a disposed
     * controller.
     */
    fun dispose() {
        clear()
        loadingTask?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
        }
        loadingTask = null
    }

    fun getItems(): List<ProviderItem> {
        return this.items
    }

    fun getSelectedProviderId(): String {
        return this.selectedProviderId
    }

    private fun getLocationManager(): LocationManager {
        return YoModel.locationManager
    }

    private fun getDistanceCalculator(): SunMoonStateComputer {
        return this.distanceCalculator.value
    }

    /**
     * Called once per finished WeatherLoadTask, and the listener is removed first. Only a
     * successful task reads the cache; a failed one passes null, which clears that item's weather.
     */
    private fun handleItemTask(event: TaskEvent) {
        val task = event.getTask() as WeatherLoadTask
        task.onFinishSignal.remove(this.onItemFinish)

        val loadRequest = task.getRequest()

        val cache = WeatherManager.getCache()
        val cacheRecord = if (task.isSuccess()) cache.findRecord(loadRequest, false) else null
        this.updateItemWithWeather(loadRequest.getProviderId(), cacheRecord)
    }

    constructor(locationInfo: LocationInfo, selectedProviderId: String) : this(
        locationInfo
    ) {
        initItems(selectedProviderId)
        // The default provider is resolved from the resolved location id for the "current" request
        // type; updateItemWithWeather compares against it.
        val locationId = getLocationManager().resolveId(locationInfo.id)
        this.defaultProviderId =
            WeatherManager.resolveProviderId(locationId, "current")
        logInfo(
            "CurrentWeatherProviderListController",
            "init: default=" + this.defaultProviderId + ", selected=" + selectedProviderId
        )
    }

    /**
     * Rebuilds ids, options and items from scratch and starts with no stored weather. isNearby is
     * computed here from the current time and stays fixed until initItems runs again.
     */
    fun initItems(selectedProviderId: String) {
        isNearby = isNearby(Settings.now(), locationInfo)
        providerIds = getProviderIds()
        providerInfos = createItems()
        weatherByProvider = HashMap()
        val items = providerInfos.map { info ->
            val item = ProviderItem(info.id, info.name, info.description?.toString())
            if (weatherByProvider.containsKey(info.id)) {
                item.setWeatherInfo(weatherByProvider[info.id])
            }
            item
        }
        this.items = items
        // Runs after items is replaced, so selectProvider searches the new list.
        selectProvider(selectedProviderId)
        logInfo(
            "CurrentWeatherProviderListController",
            "init: items count=" + items.size
        )
    }

    /**
     * Sets the calculator's time, then returns true only when the value calculated for the
     * location's position is negative: -0.2 gives true, and 0.0 gives false.
     */
    fun isNearby(currentDate: Long, locationInfo: LocationInfo): Boolean {
        val distanceCalculator = getDistanceCalculator()
        distanceCalculator.setTime(currentDate)
        val distance = distanceCalculator.calculate(locationInfo.getEarthPosition())
        return distance.value < 0.0
    }

    /**
     * Shows up-to-date cached weather at once but still starts a forced reload for every provider
     * in parallel. Calling this again before the group finishes throws IllegalStateException.
     */
    fun loadWeatherAsync() {
        logInfo("CurrentWeatherProviderListController", "loadWeatherAsync")
        val isLoading = this.loadingTask != null
        if (isLoading) {
            throw IllegalStateException("Check failed.")
        }
        val loadTask = CompositeTask()
        loadingTask = loadTask
        for (providerId in this.providerIds) {
            val locationId = locationInfo.id
            // Requests use the location's city id; a location without one throws.
            val locationId2 = getLocationManager().resolveCityId(locationId) ?: error("Required value was null.")
            // The default entry is requested with a null provider id.
            val requestProviderId = if (providerId == "default" || providerId == "") null else providerId
            val request = WeatherRequest(locationId2, "current", requestProviderId)
            val cacheRecord = WeatherManager.getCache().findRecord(request, false)
            // A fresh cached record is shown before the load task for that provider finishes.
            if (cacheRecord != null && cacheRecord.isUpToDate()) {
                updateItemWithWeather(request.getProviderId(), cacheRecord)
            }
            // Set after the cache check, so every provider is reloaded even when its cached record
            // was already shown.
            request.forced = true
            request.tag = "currentProviders"
            val task = WeatherLoadTask(request)
            task.onFinishSignal.add(this.onItemFinish)
            logDebug("CurrentWeatherProviderListController", "loadWeatherAsync: provider=" + this.selectedProviderId)
            loadTask.add(task, true, "parallel")
        }
        // Added after all child tasks, so onLoadAllFinish runs once for the whole group.
        loadTask.onFinishSignal.add(this.onLoadAllFinish)
        loadTask.start()
    }

    /**
     * The id is recorded even when no item has it, and an unknown id leaves no item selected. If
     * the item is already selected, nothing is dispatched. Otherwise the old item is deselected
     * and dispatched before the new one is selected and dispatched.
     */
    fun selectProvider(providerId: String) {
        this.selectedProviderId = providerId
        val item = this.items.find { item -> item.getProviderId() == selectedProviderId }
        val selected = item != null && item.isSelected()
        if (selected) {
            this.checkSingleSelection()
            return
        }

        val item2 = this.items.find { item -> item.isSelected() }
        if (item2 != null) {
            item2.setSelected(false)
            itemChangedSignal.dispatch(item2)
        }

        val item3 = this.items.find { item -> item.getProviderId() == selectedProviderId }
        if (item3 != null) {
            item3.setSelected(true)
            itemChangedSignal.dispatch(item3)
        }
        checkSingleSelection()
    }

    /**
     * In debug builds only, throws if two or more items are selected; in other builds the check is
     * skipped.
     */
    private fun checkSingleSelection() {
        if (!DebugFlags.isDebug) {
            return
        }
        val selected = items.filter { item -> item.isSelected() }
        if (selected.size >= 2) {
            throw IllegalStateException("Check failed.")
        }
    }

}
