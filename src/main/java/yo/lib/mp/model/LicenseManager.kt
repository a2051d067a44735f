/*
 * Tracks license state: whether the user is unlimited (by edition or by billing), a trial window
 * counted from trialStartGmt, a Russia/Belarus origin estimate from locale and home location, and
 * which discount applies. start() must run after billingModel is assigned: updateUnlimited throws
 * on a null billing model unless the edition is UNLIMITED. start() also subscribes to
 * subscription, edition and location changes so these flags are recomputed. Changes to
 * isUnlimited, trial resets and explicit change() calls dispatch onChange. readJson and writeJson
 * persist the trial start and the local discount.
 */
package yo.lib.mp.model

import app.core.AppContext
import app.core.DebugFlags
import j9.BuildInfo
import j9.Edition
import app.core.LocationIdResolver
import app.core.Store
import app.locale.ErrorMessages
import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.location.LocationId
import app.location.LocationId as LocationInfoCollection
import app.location.LocationManagerDelta
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import time.TimeUtil

class LicenseManager {
    var isUnlimited = false
    var isRussiaAccountEstimation = false
    var isBelarusAccountEstimation = false
    var wasUserOriginDetected = false
    val localDiscount = LocalDiscount()

    var trialStartGmt = 0L

    @JvmField
    var billingModel: IBillingModel? = null
    @JvmField
    var onChange = Signal()

    fun getLimitedDaysCount(): Int {
        return -1
    }

    /**
     * Returns -1 for not started trial
     */
    private fun findTrialAgeDays(): Long {
        // An unset start gives -1, which isTrial treats as no trial.
        if (TimeUtil.isUnset(trialStartGmt)) {
            return -1L
        }
        var now = TimeUtil.now()
        return TimeUtil.daysBetween(now, trialStartGmt)
    }

    fun isTrial(): Boolean {
        val d = findTrialAgeDays()
        if (d < 0) return false
        // True for ages 0 through TRIAL_DAYS inclusive: age 7 gives 7-7=0 and is still a trial,
        // while age 8 gives -1 and is not.
        return TRIAL_DAYS - d >= 0
    }

    /**
     * Any edition change recomputes isUnlimited. The event itself is not read.
     */
    private fun onEditionChange(e: Edition) {
        updateUnlimited()
    }

    private fun onLocationManagerChange(event: DeltaEvent) {
        var delta = event.delta as LocationManagerDelta
        // Origin is recomputed only when the home or the selected location changed.
        if (delta.isHomeChanged || delta.isSelectedChanged) {
            YoModel.licenseManager.updateUserOrigin()
        }
    }

    fun allNativeLandscapesAllowed(): Boolean {
        var homeInfo = LocationInfoCollection.require(YoModel.locationManager.getHomeLocationId())
        // Tests the bit with value 4 in the home location's server-info flags. require fails if
        // the home has no location info.
        var flags = homeInfo.requireServerInfo().flags
        return (flags and 4) != 0
    }

    fun change() {
        onChange.dispatch()
    }

    fun isFree(): Boolean {
        return !isUnlimited
    }

    fun isNoAdsPurchased(): Boolean = isUnlimited

    /*
     * The property form of isFree() and isTrial() that Kotlin callers read.
     */
    @get:JvmName("isFreeValue")
    val isFree: Boolean get() = isFree()

    @get:JvmName("isTrialValue")
    val isTrial: Boolean get() = isTrial()

    fun getCanUnlockForPeople(): Boolean = canUnlockForPeople

    @get:JvmName("discountPercentValue")
    val discountPercent: Int get() = getDiscountPercent()

    @get:JvmName("yearDiscountIdValue")
    val yearDiscountId: String? get() = getYearDiscountId()

    @get:JvmName("canUnlockForPeopleValue")
    val canUnlockForPeople: Boolean
        get() = (isRussiaAccountEstimation || isBelarusAccountEstimation) && !DebugFlags.isEnabled && YoModel.remoteConfig.canUnlockForRu && LocationIdResolver.store != Store.HUAWEI && !LocationIdResolver.isTestBuild() && LocationIdResolver.store != Store.APPBAZAR

    fun getDiscountPercent(): Int {
        val localDiscount = YoModel.licenseManager.localDiscount
        // An active local discount takes precedence over the remote-config percent.
        if (localDiscount.isActive()) return localDiscount.getValuePercent()
        return YoModel.remoteConfig.getDiscountPercent()
    }

    fun getDiscountSaleFeatureId(): String? {
        if (!isSaleMode()) return null
        var p = TimeUtil.localNow()
        // The id is built from the local year and month as given by TimeUtil, for example
        // "discountSale_" + year + "/" + month.
        return "discountSale_" + TimeUtil.getYear(p) + "/" + TimeUtil.getMonth(p)
    }

    fun getYearDiscountId(): String? {
        // Same precedence as getDiscountPercent: the local discount first, then the
        // "sale_year_sku" remote value.
        if (localDiscount.isActive()) return localDiscount.yearDiscountId
        return YoModel.remoteConfig.getString("sale_year_sku")
    }

    fun isSaleMode(): Boolean {
        // All four conditions must hold. A null billing controller makes the comparison with true
        // fail.
        return getDiscountPercent() > 0 && YoModel.billingController?.isDiscountStillGranted() == true && !canUnlockForPeople && LocationIdResolver.isSaleAllowed()
    }

    @get:JvmName("isSubscriptionPoweredValue")
    val isSubscriptionPowered: Boolean
        get() = isSubscriptionPowered()

    fun isSubscriptionPowered(): Boolean {
        // Only the FREE edition counts, and only on the listed stores or test builds.
        var isGoogleSubscription = (LocationIdResolver.store == Store.PLAY_STORE || LocationIdResolver.store == Store.BETA || LocationIdResolver.store == Store.HUAWEI || LocationIdResolver.isTestBuild() || LocationIdResolver.store == Store.APPBAZAR)
        return LocationIdResolver.edition == Edition.FREE && isGoogleSubscription
    }

    fun readJson(j: JsonElement?) {
        localDiscount.readJson(j)
        // localDiscount reads its own sub-object. The trial start is parsed from a string that may
        // be missing.
        trialStartGmt = TimeUtil.parseGmt(JsonHelper.getString(j, "trialStartGmt"))
    }

    fun resetTrialStart() {
        trialStartGmt = TimeUtil.now()
        onChange.dispatch()
    }

    fun start() {
        // Computes origin and isUnlimited once before the edition and location listeners are
        // added.
        updateUserOrigin()
        val billingModel = this.billingModel
        billingModel?.onSubscriptionChange?.add {
            updateUnlimited()
        }
        updateUnlimited()
        BuildInfo.editionSignal.add { event -> onEditionChange(event) }
        LocationIdResolver.locationManager.onChange.add { event -> onLocationManagerChange(event) }
    }

    fun updateUnlimited() {
        var result = (LocationIdResolver.edition == Edition.UNLIMITED)
        if (!result) {
            // Billing is consulted only when the edition is not UNLIMITED.
            val billingModel = this.billingModel ?: throw IllegalStateException("Required value was null.")
            result = billingModel.isUnlimitedSubscribed() || billingModel.isUnlockedForPeople()
        }
        // No dispatch when the value is unchanged.
        if (isUnlimited == result) return

        isUnlimited = result
        onChange.dispatch()
    }

    fun updateUserOrigin() {
        // The locale language sets the first estimate. It stays final when geolocation is off and
        // no home is set.
        var country = ErrorMessages.getLanguage(ErrorMessages.getLocale())
        isRussiaAccountEstimation = country == "ru"
        isBelarusAccountEstimation = country == "be"
        wasUserOriginDetected = true

        var locationManager = YoModel.locationManager
        if (!locationManager.isGeoLocationOn && !locationManager.homeController.isHomeSet) {
            return
        }
        val homeId = locationManager.getHomeLocationId()
        val homeInfo = LocationInfoCollection.find(homeId) ?: throw IllegalStateException("homeInfo is null, homeId=$homeId")
        // The home region decides, and the locale counts only for a home that is not geolocated.
        // Example: language "ru" with a geolocated home outside Russia gives false, while the same
        // home without geolocation gives true.
        isRussiaAccountEstimation = homeInfo.isRussianRegion() || country == "ru" && !homeInfo.isGeoLocated()
        isBelarusAccountEstimation = homeInfo.isBelarusRegion() || country == "be" && !homeInfo.isGeoLocated()
    }

    fun writeJson(j: MutableMap<String, JsonElement>) {
        AppContext.get().checkInit()
        localDiscount.writeJson(j)
        JsonHelper.put(j, "trialStartGmt", TimeUtil.formatGmt(trialStartGmt))
    }

    fun discardTrial() {
        // Unlike resetTrialStart, this does not dispatch onChange.
        trialStartGmt = -1L
    }

    companion object {
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
        const val TRIAL_DAYS = 7
    }
}
