/*
 * Holds the ad unit identifiers for several networks and decides which ad providers to try and
 * which unit id each receives. composeAdProviderQueue returns an ordered provider array, either
 * the remotely configured ruProviders list or a single provider from YoAdvertisingAccess,
 * depending on the home location and the toUseRussianNetwork flag. That flag is written only by
 * initToUseRussianNetwork, so that method should run after the license manager has estimated user
 * origin and before the queue is built. resolveUnitId translates an AdMob unit id into the id a
 * given network expects, and uses test ids instead when IS_TESTING is true.
 */
package yo.lib.mp.model

import app.core.Store as OrganizerArgs
import app.core.LocationIdResolver
import app.location.LocationId
import app.locale.ErrorMessages
import p6.AdvertisingProvider
import p6.ConsentController
import app.logging.AppLogger
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner
import yo.lib.mp.model.ad.YoAdvertisingAccess

class YoAdvertising {
    companion object {
        const val ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_UNIT_ID"
        const val ADMOB_BANNER_RADAR_ID = "YOUR_ADMOB_BANNER_RADAR_UNIT_ID"
        const val ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID"
        const val ADMOB_APP_OPEN_ID = "YOUR_ADMOB_APP_OPEN_UNIT_ID"
        const val ADMOB_POST_SPLASH_INTERSTITIAL_ID =
            "YOUR_ADMOB_POST_SPLASH_INTERSTITIAL_UNIT_ID"

        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_ADMOB_LANDSCAPE_REWARDED_VIDEO_UNIT_ID"
        const val ADMOB_EXIT_NATIVE_ID = "YOUR_ADMOB_EXIT_NATIVE_UNIT_ID"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "YOUR_ADMOB_NATIVE_LOCATION_SEARCH_UNIT_ID"
        const val ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID"
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/3419835294"
        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val HUAWEI_BANNER_ID = "YOUR_HUAWEI_BANNER_ID"
        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        const val HUAWEI_INTERSTITIAL_ID = "YOUR_HUAWEI_INTERSTITIAL_ID"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID"
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"
        const val HUAWEI_EXIT_NATIVE_ID = "YOUR_HUAWEI_EXIT_NATIVE_ID"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"
        const val MY_TARGET_BANNER_SLOT_ID = 380512
        const val MY_TARGET_NATIVE_SLOT_ID = 389931
        const val MY_TARGET_REWARDED_SLOT_ID = 389934
        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 491112
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 492817

        /**
         * These repeat the values of MY_TARGET_BANNER_SLOT_ID, MY_TARGET_NATIVE_SLOT_ID,
         * MY_TARGET_RADAR_BANNER_SLOT_ID and MY_TARGET_NATIVE_LOCATION_SEARCH_ID. The "myTarget"
         * unit map reads only these numbered names, so editing the earlier constants does not
         * change resolved units.
         */
        const val MY_TARGET_BANNER_SLOT_ID_1 = 380512
        const val MY_TARGET_NATIVE_SLOT_ID_1 = 389931
        const val MY_TARGET_BANNER_SLOT_ID_2 = 491112
        const val MY_TARGET_NATIVE_SLOT_ID_2 = 492817

        /**
         * When true, resolveUnitId first swaps the requested unit for its entry in
         * admobUnitIdToTestIdMap, and checkNotNull throws IllegalStateException for any unit
         * missing from that map.
         */
        @JvmField
        val IS_TESTING = false

        /**
         * Maps production AdMob unit IDs to the AdMob test unit IDs used in test mode.
         */
        val admobUnitIdToTestIdMap = mapOf(
            ADMOB_BANNER_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_BANNER_RADAR_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_APP_OPEN_ID to ADMOB_TEST_APP_OPEN_ID,
            ADMOB_POST_SPLASH_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to ADMOB_TEST_REWARDED_ID,
            ADMOB_EXIT_NATIVE_ID to ADMOB_TEST_NATIVE_ID,
            ADMOB_NATIVE_LOCATION_SEARCH_ID to ADMOB_TEST_NATIVE_ID,
        )

        /**
         * For other networks than AdMob, the unit ID is mapped to the unit ID of the network.
         *
         * The key is the network ID,
         * the inner map key is the AdMob unit ID, and the value is the ID of the same unit in the network.
         */
        private val networkToUnitMap = mapOf(
            "huawei" to mapOf(
                ADMOB_BANNER_ID to HUAWEI_BANNER_ID,
                ADMOB_BANNER_RADAR_ID to HUAWEI_BANNER_ID,
                ADMOB_INTERSTITIAL_ID to HUAWEI_INTERSTITIAL_ID,
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID,
                ADMOB_EXIT_NATIVE_ID to HUAWEI_EXIT_NATIVE_ID,
                ADMOB_TEST_BANNER_ID to HUAWEI_TEST_BANNER_ID,
                ADMOB_TEST_INTERSTITIAL_ID to HUAWEI_TEST_INTERSTITIAL_ID,
                ADMOB_TEST_REWARDED_ID to HUAWEI_TEST_REWARDED_ID,
                ADMOB_TEST_NATIVE_ID to HUAWEI_TEST_NATIVE_ID,
            ),

            "myTarget" to mapOf(
                ADMOB_BANNER_ID to MY_TARGET_BANNER_SLOT_ID_1.toString(),
                ADMOB_BANNER_RADAR_ID to MY_TARGET_BANNER_SLOT_ID_2.toString(),
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to MY_TARGET_REWARDED_SLOT_ID.toString(),
                ADMOB_EXIT_NATIVE_ID to MY_TARGET_NATIVE_SLOT_ID_1.toString(),
                ADMOB_NATIVE_LOCATION_SEARCH_ID to MY_TARGET_NATIVE_SLOT_ID_2.toString(),
                ADMOB_TEST_BANNER_ID to MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString(),
                ADMOB_TEST_REWARDED_ID to MY_TARGET_TEST_REWARDED_SLOT_ID.toString(),
                ADMOB_TEST_NATIVE_ID to MY_TARGET_TEST_NATIVE_SLOT_ID.toString(),
                ),
        )
    }


    /**
     * Parsed once, on first access, because of lazy. For " yandex , myTarget" the pieces are
     * trimmed and the empty ones dropped, giving [yandexAdvertising, myTargetAdvertising]. Any id
     * other than "yandex" selects myTargetAdvertising, and requireNotNull throws if the chosen
     * field is still null at that moment. An absent or blank config value yields an empty array.
     */
    val ruProviders: Array<AdvertisingProvider> by lazy<Array<AdvertisingProvider>> {
        // A comma-separated list of network ids ("yandex", "myTarget"), in the order they are tried.
        YoModel.remoteConfig.getString("ru_ad_providers").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .map { requireNotNull(if (it == "yandex") yandexAdvertising else myTargetAdvertising) }.toTypedArray()
    }

    /**
     * Like the two owners below, this must be assigned from outside before its first read, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var rewardedVideoOwner: RewardedVideoOwner

    lateinit var interstitialOwner: InterstitialOwner

    lateinit var nativeSplashOwner: NativeSplashAdOwner

    val canRequestAds = true

    val personizedAdsAllowed = true


    /**
     * A home location that isRussianNetworkForbidden overrides everything and yields only
     * primaryAdvertising. Otherwise, when the flag is set, ruProviders is returned. If that list
     * is empty, an exception is logged and the queue falls back to the single
     * YoAdvertisingAccess.advertising. Every other case returns that same single provider. The
     * flag is read from the YoModel.ad instance, not from this.
     */
    fun composeAdProviderQueue(): Array<AdvertisingProvider> {
        val homeInfo = LocationId.getLocationInfo(YoModel.locationManager.resolveHomeId())
        // Holds the language code of the current locale, which is compared with "ru" below.
        val countryCode = ErrorMessages.getLanguage(ErrorMessages.getLocale())
        // Reading the lazy property here forces its parsing on the first call. That happens even
        // when the forbidden-network branch returns without using the list, so an unset provider
        // field can throw at this point.
        val ruProviders = this.ruProviders

        if (homeInfo.isRussianNetworkForbidden()) {
            return arrayOf(requireNotNull(YoAdvertisingAccess.primaryAdvertising))
        }

        if (YoModel.ad.toUseRussianNetwork) {
            if (ruProviders.isEmpty()) {
                AppLogger.logException(IllegalStateException("ruProviders is empty"))
                return arrayOf(requireNotNull(YoAdvertisingAccess.advertising))
            }
            return ruProviders
        }

        // russia origin rule
        if (!homeInfo.isRussianRegion()
            && !YoModel.licenseManager.isBelarusAccountEstimation
            && countryCode != "ru"
        ) {
            return arrayOf(requireNotNull(YoAdvertisingAccess.advertising))
        }

        return arrayOf(requireNotNull(YoAdvertisingAccess.advertising))
    }

    /**
     * requireNotNull throws IllegalArgumentException until consentController has been assigned.
     */
    fun requestConsentController(): ConsentController {
        return requireNotNull(consentController)
    }

    /**
     * Decides whether to use Russian ad networks.
     */
    fun initToUseRussianNetwork() {
        // Missing origin detection is only logged. The flag is still computed from whatever
        // estimation the license manager currently holds.
        if (!YoModel.licenseManager.wasUserOriginDetected) {
            AppLogger.logException(IllegalStateException("user origin is not detected yet"))
        }
        // && binds tighter than ||, so this reads: forced OR (store is not HUAWEI AND Russia
        // account estimation AND remote "ru_ads" is true). A forced flag therefore gives true even
        // on the HUAWEI store or when "ru_ads" is false.
        toUseRussianNetwork = LocationIdResolver.isRussianNetworkForced
                || !(LocationIdResolver.store === OrganizerArgs.HUAWEI)
                && YoModel.licenseManager.isRussiaAccountEstimation
                && YoModel.remoteConfig.getBoolean("ru_ads")
    }

    /**
     * Maps the AdMob block ID to the corresponding Yandex block ID.
     * @param admobBlockId The AdMob block ID.
     * @return The Yandex block ID or null if there is none.
     */
    fun mapYandexBlockId(admobBlockId: String): String? {
        // Production units read their ids from the "yandex_*" remote config keys through
        // requireString. The three AdMob test units map to fixed demo ids. Interstitial, app-open,
        // post-splash, location-search and test-interstitial ids fall to null.
        val result: String? = when (admobBlockId) {
            ADMOB_BANNER_ID -> YoModel.remoteConfig.requireString("yandex_banner_id")
            ADMOB_BANNER_RADAR_ID -> YoModel.remoteConfig.requireString("yandex_banner_radar_id")
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID -> YoModel.remoteConfig.requireString("yandex_rewarded_video_id")
            ADMOB_EXIT_NATIVE_ID -> YoModel.remoteConfig.requireString("yandex_native_popup_id")
            ADMOB_TEST_BANNER_ID -> "demo-banner-yandex"
            ADMOB_TEST_REWARDED_ID -> "demo-rewarded-yandex"
            ADMOB_TEST_NATIVE_ID -> "demo-native-content-yandex"
            else -> null
        }
        return result
    }

    /**
     * Assigned from outside and null until then. While they are null, ruProviders and
     * requestConsentController throw when they need them.
     */
    var yandexAdvertising: AdvertisingProvider? = null

    var myTargetAdvertising: AdvertisingProvider? = null

    var consentController: ConsentController? = null

    /**
     * Returns the required ad unit for the network.
     *
     * @param networkId The network ID.
     * @param admobBlockId The ID of the AdMob ad unit.
     * @return The ad unit ID for the network, or [admobBlockId] if the network has no unit map.
     */
    fun resolveUnitId(networkId: String, admobBlockId: String): String {
        // The "yandex" network bypasses networkToUnitMap. In test mode, ADMOB_BANNER_ID becomes
        // ADMOB_TEST_BANNER_ID and then "demo-banner-yandex". A test id without a demo id falls
        // back to the production mapping. That mapping throws IllegalStateException when
        // mapYandexBlockId gives null, for example for ADMOB_INTERSTITIAL_ID.
        if (networkId == "yandex") {
            if (IS_TESTING) {
                val testId = checkNotNull(admobUnitIdToTestIdMap[admobBlockId])
                val result: String? = mapYandexBlockId(testId)
                if (result != null) return result
            }
            return mapYandexBlockId(admobBlockId)
                ?: throw IllegalStateException("Required value was null.")
        }
        // Any network id absent from networkToUnitMap gets the AdMob id unchanged, or its test id
        // in test mode.
        val unitMap = networkToUnitMap[networkId]
        if (IS_TESTING) {
            val testId = checkNotNull(admobUnitIdToTestIdMap[admobBlockId])
            if (unitMap == null) return testId
            if (networkId == "yandex") {
                val result = mapYandexBlockId(testId)
                if (result != null) return result
            }
            // In test mode, "huawei" with ADMOB_BANNER_ID resolves through ADMOB_TEST_BANNER_ID to
            // HUAWEI_TEST_BANNER_ID. A test id with no entry, such as ADMOB_TEST_INTERSTITIAL_ID
            // under "myTarget", falls through to the production lookup below.
            val unitId = unitMap[testId]
            if (unitId != null) return unitId
        }
        if (unitMap == null) return admobBlockId
        val result =
            unitMap[admobBlockId]

        // A mapped network without the requested unit throws with both ids in the message. For
        // example, "myTarget" has no interstitial or app-open entry.
        return result ?: throw IllegalStateException("Unit not found, admobBannerId=$admobBlockId, networkId=$networkId")

    }

    /**
     * Starts false and stays false until initToUseRussianNetwork runs, because the setter is
     * private and only that method writes it.
     */
    var toUseRussianNetwork = false
        private set

}
