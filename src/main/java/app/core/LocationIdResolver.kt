/*
 * Holds app-wide state behind a single instance: the license level and an observable that fires
 * when it changes, the core options created on first request, the store this build targets, and
 * the server override. The store checks isRestricted, isRuStore and isSberStore, together with the
 * iOS check, feed the many companion flags that turn features on or off. configureServer fills
 * RequestUrlConfig with client and build parameters, a randomly picked server name and a location
 * server, then applies beta and debug overrides. onModelLoaded runs configureServer and marks the
 * servers resolved. start does first-launch setup before it starts the session and clears the
 * weather response cache.
 */
package app.core

import app.location.LocationManager
import app.locale.ErrorMessages
import app.weather.WeatherManager
import random.RandomSource
import server.RequestUrlConfig
import analytics.Analytics
import rs.core.p
import rs.core.event.ObservableValue
import platform.AppSettings
import platform.Settings
import files.SystemUtils
import yo.core.options.AppPrefs
import yo.lib.mp.model.options.DebugOptions
import yo.core.options.Options
import yo.core.options.Options2 as CoreOptions
import j9.BuildInfo
import j9.Edition
import app.core.Store as OrganizerArgs

class LocationIdResolver private constructor() {

	/**
	 * Splits evenly between two location servers: a nextDouble below 0.5, such as 0.3, gives
	 * location1, and any value from 0.5 up gives location2.
	 */
	private fun pickLocationServer(): String {
		val rnd = RandomSource.nextDouble()
		return if (rnd < 0.5) "location1" else "location2"
	}

	/**
	 * Scales nextDouble by 4 and truncates it to get an index from 0 to 3. For example, 0.62 * 4 =
	 * 2.48 gives index 2, which picks android3 on Android and mobile3 otherwise. The index stays
	 * inside the four-entry arrays only while nextDouble is below 1.
	 */
	private fun pickServerName(): String {
		val n = 4
		val i = (RandomSource.nextDouble() * n).toInt()
		return if (Settings.isAndroid()) androidServers[i] else mobileServers[i]
	}

	/**
	 * Empties the data directory, then flushes the core options; getCoreOptions creates them first
	 * if none exist yet.
	 */
	private fun resetOptions() {
		SystemUtils.clearDirectory(SystemUtils.getDataDir())
		getCoreOptions().flush()
	}

	/**
	 * A missing default host marks the first launch. The install id becomes the default host,
	 * stored data is wiped and a first-launch event is tracked. Because the host is now set, later
	 * starts skip this block.
	 */
	private fun initFirstLaunch() {
		val options = Options
		val defaultHost = options.getDefaultHost()
		if (defaultHost == null) {
			val host = Settings.getInstallId()
			options.setDefaultHost(host)
			resetOptions()
			Analytics.trackEvent("host_first_launch", null)
		}
	}

	/**
	 * True for both RuStore stores, RuMarket, NashStore, AppBazar and both Sber stores;
	 * isRadarAllowed is the negation of this check.
	 */
	val isRestricted: Boolean
		get() {
			return isRuStore || store == OrganizerArgs.RUMARKET ||
				store == OrganizerArgs.NASHSTORE ||store == OrganizerArgs.APPBAZAR || isSberStore
		}

	val isRuStore: Boolean
		get() {
			return store == OrganizerArgs.RUSTORE || store == OrganizerArgs.RUSTORE_TV
		}

	val isSberStore: Boolean
		get() {
			return store == OrganizerArgs.SBER || store == OrganizerArgs.SBER_PORTAL
		}

	fun getEdition(): Edition = BuildInfo.edition

	/**
	 * Skips equal values, so subscribers to the event bus hear only real changes.
	 */
	fun setLicense(value: LicenseLevel) {
		if (license == value) return
		license = value
		eventBus.setValue(value)
	}

	fun setCoreOptions(value: CoreOptions) {
		if (coreOptions == value) return
		coreOptions = value
	}

	fun setServerOverride(h: String?) {
		serverOverride = h
	}

	/**
	 * First-launch setup, which may wipe the data directory, runs before the session starts.
	 */
	fun start() {
		p("YoCoreModel.start()")
		initFirstLaunch()
		session.start()
		WeatherManager.clearResponseCache()
	}

	fun reload() {
		configureServer()
	}

	fun getLicense(): LicenseLevel {
		return license
	}

	fun getSession(): LocationManager {
		return session
	}

	fun getEventBus(): ObservableValue<LicenseLevel> {
		return eventBus
	}

	/**
	 * Creates the shared options on the first call and caches them in the companion, so the
	 * options getter and resetOptions work on the same object; setCoreOptions can replace it.
	 */
	fun getCoreOptions(): CoreOptions {
		var coreOptions = Companion.coreOptions
		if (coreOptions == null) {
			coreOptions = CoreOptions()
			Companion.coreOptions = coreOptions
		}
		return coreOptions
	}

	val settings: AppSettings
		get() {
			return Companion.settings
		}

	/**
	 * Throws IllegalStateException when the platform is neither iOS nor Android. The server name
	 * is chosen in layers: a random pick, then beta forces "beta", then in beta a name set in the
	 * debug options replaces it.
	 */
	fun configureServer() {
		val analyticsParams = RequestUrlConfig.analyticsParams
		analyticsParams.put("client", if(Settings.isIos()) "ios" else if(Settings.isAndroid()) "android" else throw IllegalStateException("Unexpected OS"))
		analyticsParams.put("build", Settings.getBuildVersion())
		if (store == OrganizerArgs.HUAWEI) {
			analyticsParams.put("hms", null)
		}
		var client = AppPrefs.getClientId()
		// A missing client id becomes an empty string before it is passed to setServerNames.
		if (client == null) client = ""
		var serverName = pickServerName()
		p("yoserverName=$serverName")
		if (DebugFlags.isBeta) {
			serverName = "beta"
		}
		if (Settings.isIos() && DebugFlags.isLocalDebug) {
			client = "testuser"
		}
		if (DebugFlags.isBeta) {
			val name = DebugOptions.getYoServerName()
			if (name != null) {
				serverName = name
			}
		}
		RequestUrlConfig.setServerNames(serverName, client)
		// Matches the four names that pickServerName chooses from.
		RequestUrlConfig.serverCount = 4
		var locationServer = pickLocationServer()
		// Beta builds use the beta location server unless they are also local debug builds, in
		// which case the random pick stays.
		if (DebugFlags.isBeta && !DebugFlags.isLocalDebug) {
			locationServer = "beta-location"
		}
		RequestUrlConfig.setLocationServer(locationServer)
	}

	companion object {
		@JvmField
		val instance: LocationIdResolver = LocationIdResolver()
        /**
         * Null until getCoreOptions first runs.
         */
        private var coreOptions: CoreOptions? = null
		private val eventBus: ObservableValue<LicenseLevel> = ObservableValue<LicenseLevel>()
		private val settings: AppSettings = AppSettings
		val session: LocationManager = LocationManager()

		private var license: LicenseLevel = LicenseLevel.FREE
		@JvmField
		var store: OrganizerArgs = OrganizerArgs.PLAY_STORE
		private var serverOverride: String? = null

		/**
		 * Registers the supported locale codes when the companion initializes, before any instance
		 * method can run.
		 */
		init {
			ErrorMessages.setSupportedLocales(
				arrayOf(
					"en",
					"es",
					"ar",
					"fa",
					"bg",
					"id",
					"bs",
					"ca",
					"et",
					"eu",
					"nl",
					"de",
					"sk",
					"cs",
					"da",
					"fr",
					"pl",
					"hu",
					"sv",
					"it",
					"no",
					"tr",
					"hr",
					"sr",
					"mk",
					"sl",
					"ru",
					"uk",
					"ro",
					"pt",
					"fi",
					"sq",
					"lv",
					"el",
					"ja",
					"ko",
					"chs",
					"cht",
					"vi",
					"be",
					"he",
					"hy",
					"uz"
				)
			)
		}

		@JvmStatic
		val options: CoreOptions
			get() = instance.getCoreOptions()

		@JvmStatic
		@get:JvmName("locationManagerValue")
		val locationManager: LocationManager
			get() = session

		@JvmStatic
		fun getLocationManager(): LocationManager = session

		@JvmStatic
		fun get(): LocationManager = session

		@JvmStatic
		fun getServerDomain(): String = serverName

		fun serverDomain(): String = serverName

		fun rootDomain(): String = serverName

		fun getDomain(): String = serverName

		fun start() = instance.start()

		/**
		 * The free (monetized) edition.
		 */
		@JvmStatic
		fun isFree(): Boolean = BuildInfo.isMonetized()

		/**
		 * The instance, under the name Java callers use.
		 */
		@JvmField
		val INSTANCE: LocationIdResolver = instance

		/**
		 * The build's edition (BuildInfo keeps it).
		 */
		val edition: Edition
			get() = BuildInfo.edition

		val editionSignal: ObservableValue<Edition>
			get() = BuildInfo.editionSignal

		/**
		 * Billing runs in the monetized (free) edition only.
		 */
		@JvmStatic
		val isBillingEnabled: Boolean
			get() = BuildInfo.isMonetized()

		/**
		 * The model has loaded the options, so the servers can be picked (debug options may
		 * name one).
		 */
		@JvmStatic
		fun onModelLoaded() {
			// resolved is set only after configureServer returns, so an exception for an
			// unexpected OS leaves isResolved false.
			instance.configureServer()
			resolved = true
		}

		private var resolved = false

		/**
		 * The servers have been configured, once the model has loaded.
		 */
		@JvmStatic
		fun isResolved(): Boolean = resolved

		/**
		 * A host set by setServerOverride, which the share links name.
		 */
		@JvmStatic
		fun isCustomHost(): Boolean = serverOverride != null

		@JvmStatic
		fun getCustomHost(): String? = serverOverride

		@JvmStatic
		fun isTestBuild(): Boolean = store == OrganizerArgs.BETA

		@JvmStatic
		fun isSaleAllowed(): Boolean = isPurchaseAllowed

		@JvmField
		var isRussianNetworkForced = false

		/** The radar map is a store feature, not offered in the restricted (Russian) stores. */
		@JvmStatic
		fun isRadarAllowed(): Boolean = !instance.isRestricted

		/** Weather alerts are a store feature like the others ([isStoreFeatureAllowed]). */
		@JvmStatic
		fun isWeatherAlertsAvailable(): Boolean = isStoreFeatureAllowed

		/**
		 * Excludes the Sber stores, AppBazar and every iOS build.
		 */
		@JvmStatic
		val isStoreFeatureAllowed: Boolean
			get() = !instance.isSberStore && !Settings.isIos() && store != OrganizerArgs.APPBAZAR

		@JvmStatic
		val isPaidFeatureAllowed: Boolean
			get() = !instance.isSberStore && !Settings.isIos()

		@JvmStatic
		val isPurchaseAllowed: Boolean
			get() = !instance.isSberStore && !Settings.isIos()

		@JvmStatic
		val isNotAmazonPurchase: Boolean
			get() = !instance.isSberStore && store != OrganizerArgs.AMAZON && !Settings.isIos()

		@JvmStatic
		val isNotRuStoreBuild: Boolean
			get() = !Settings.isIos()

        @JvmStatic
        val isSubscriptionAllowed: Boolean
			get() = !instance.isSberStore && !Settings.isIos()

		@JvmStatic
		val isStoreFeatureEnabled: Boolean
			get() = !instance.isSberStore && store != OrganizerArgs.AMAZON && !Settings.isIos()

		// A user-set domain wins, then a non-default root domain, then the override.
		@JvmStatic
		val serverName: String
			get() {
				// A stored root domain equal to the default counts as unset, so the override can
				// take effect. For example, with no user domain, a root domain of service.example
				// becomes null; an override is then returned if one is set, and otherwise the
				// default is.
				var domain: String? = AppPrefs.getRootDomain()
				if (domain == "service.example") domain = null

				return AppPrefs.getUserRootDomain() ?: domain ?: serverOverride ?: "service.example"
			}


        @JvmStatic
        val isLimitedStore: Boolean
			get() = instance.isSberStore || store == OrganizerArgs.APPLAND

		@JvmStatic
		val isSberSelected: Boolean
			get() = instance.isSberStore

		@JvmStatic
		val isAdsEnabled: Boolean
			get() = !instance.isSberStore && !Settings.isIos()

		@JvmStatic
		val isOsAllowed: Boolean
			get() = !Settings.isIos()

		/**
		 * Counts the Play Store, Huawei and both RuStore stores.
		 */
		@JvmStatic
		val isGmsCompatible: Boolean
			get() = store == OrganizerArgs.PLAY_STORE || store == OrganizerArgs.HUAWEI || instance.isRuStore

		@JvmStatic
		val isNotSber: Boolean
            get() = !instance.isSberStore

        @JvmStatic
        val isNotAmazonFeature: Boolean
            get() = !instance.isSberStore && store != OrganizerArgs.AMAZON && !Settings.isIos()

        /**
         * Unlike the flags around it, this checks for Amazon OS through Settings rather than the
         * store value.
         */
        @JvmStatic
        val isNotSberNotOs: Boolean
            get() = !instance.isSberStore && !Settings.isAmazonOs()

        /**
         * Java callers see this property as isFreeLicenseValue, which keeps it apart from the
         * isFreeLicense function of the same name.
         */
        @JvmStatic
        @get:JvmName("isFreeLicenseValue")
        val isFreeLicense: Boolean
            get() = license == LicenseLevel.FREE

        @JvmStatic
        fun isFreeLicense(): Boolean = isFreeLicense

        /** No store of this build keeps the app from writing mail. */
        @JvmStatic
        fun isMailAllowed(): Boolean = true

        @JvmStatic
        val isNotRuStoreTv: Boolean
            get() = !instance.isSberStore && store != OrganizerArgs.RUSTORE_TV && !Settings.isIos()

        @JvmStatic
        val isNotAmazonStore: Boolean
            get() = !instance.isSberStore && store != OrganizerArgs.AMAZON && !Settings.isIos()

        @JvmStatic
        val isNotSberMode: Boolean
            get() = !instance.isSberStore

        @JvmStatic
        val isNotSberAllowed: Boolean
            get() = !instance.isSberStore

		/**
		 * Both arrays hold four names, matching the range of indexes that pickServerName produces.
		 */
		private val androidServers: Array<String> = arrayOf("android1", "android2", "android3", "android4")
		private val mobileServers: Array<String> = arrayOf("mobile1", "mobile2", "mobile3", "mobile4")
	}
}
