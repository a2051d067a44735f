/*
 * Keeps the current purchase and the unlocked-for-people flag, persists them through
 * BillingOptions and YoModel.options, and notifies listeners through onSubscriptionChange.
 * Changing either value marks the model invalid, saves options, refreshes the license manager and
 * dispatches the event. Changing the purchase also sets isSubscriptionChangePending until
 * applyPendingSubscriptionChange clears it. readJson and writeJson move the flags and the purchase
 * to and from JSON, and the sku getters choose product ids from remote config, the coupon, license
 * discounts and debug builds.
 */
package yo.lib.mp.model.billing

import app.core.DebugFlags
import app.core.LocationIdResolver
import app.core.Store as StoreType
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.json.JsonHelper
import app.logging.AppLogger
import rs.core.event.EventDispatcher
import payment.Purchase
import yo.lib.mp.model.IBillingModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions

/**
 * Holds the purchase and subscription state and reads and writes it as JSON.
 */
class BillingModel: IBillingModel {
    /**
     * Set by invalidate(); apply() saves options only when it is true.
     */
    private var isInvalid = false

    override var onSubscriptionChange = EventDispatcher()
    override var isUnlimitedSubscribed: Boolean = false

    /**
     * Calls updateUnlimited only on an actual change, e.g. the purchase becoming null while
     * subscribed.
     */
    private fun updateUnlimitedSubscribed() {
        val isUnlimited = purchase != null
        if (isUnlimitedSubscribed == isUnlimited) return
        isUnlimitedSubscribed = isUnlimited
        YoModel.licenseManager.updateUnlimited()
    }

    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.save()
    }

    /**
     * If true subscription state was changed.
     */
    var isSubscriptionChangePending = false
        private set

    fun applyPendingSubscriptionChange() {
        // Throws IllegalStateException when no change is pending, so callers must check
        // isSubscriptionChangePending first.
        check(isSubscriptionChangePending) { "myIsSubscriptionChangePending is false" }
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    fun readJson(`object`: JsonObject?) {
        isSubscriptionChangePending = JsonHelper.getBoolean(`object`, "changePending", false)
        _isUnlockedForPeople = JsonHelper.getBoolean(`object`, "unlockedForPeople", false)
        hasUserTriedIntroductorySubscription = JsonHelper.getBoolean(`object`, "hasUserTriedIntroductorySubscription", false)
        val subscriptionObject = JsonHelper.getJsonObject(`object`, "subscription")
        val purchaseObject = JsonHelper.getJsonObject(subscriptionObject, "purchase")
        // Outside RUSTORE and APPBAZAR a stored purchase without a signature is rejected: the
        // method returns after reading the flags, keeping the previous purchase and
        // isUnlimitedSubscribed.
        if (purchaseObject != null && LocationIdResolver.store != StoreType.RUSTORE && LocationIdResolver.store != StoreType.APPBAZAR && JsonHelper.getElement(subscriptionObject, "signature") == null) {
            AppLogger.logException(IllegalStateException("Purchase signature is null"))
            return
        }
        _purchase = null
        if (purchaseObject != null) {
            val newPurchase = Purchase()
            newPurchase.readJson(`object`)
            _purchase = newPurchase
        }
        // Assigned directly, so loading state neither calls licenseManager.updateUnlimited nor
        // dispatches onSubscriptionChange.
        isUnlimitedSubscribed = purchase != null
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonHelper.putBoolean(parent, "changePending", isSubscriptionChangePending)
        JsonHelper.putBoolean(parent, "unlockedForPeople", isUnlockedForPeople)
        JsonHelper.putBoolean(parent, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)
        if (purchase != null) {
            purchase!!.writeJson(parent)
        }
    }

    var _purchase: Purchase? = null

    var purchase: Purchase?
        /**
         * billing service is not used here
         */
        get() {
            return _purchase
        }
        set(value) {
            // Any non-null purchase also unlocks for people when the license manager allows it;
            // checkNotNull throws if its billingModel is null.
            if (YoModel.licenseManager.getCanUnlockForPeople() && value != null) {
                checkNotNull(YoModel.licenseManager.billingModel).isUnlockedForPeople = true
            }

            val existing = _purchase
            if (existing == null && value == null) return
            // Null over null, or a purchase with the same sku as the current one, changes nothing
            // and fires no event.
            if (value != null && existing != null && existing.sku == value.sku) return
            _purchase = value

            invalidate()
            apply()

            updateUnlimitedSubscribed()
            isSubscriptionChangePending = true
            onSubscriptionChange.dispatch()
        }

    private var _isUnlockedForPeople: Boolean = false

    override var isUnlockedForPeople: Boolean
        get() {
            return _isUnlockedForPeople
        }
        set(value) {
            if (isUnlockedForPeople == value) return
            _isUnlockedForPeople = value
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch()
        }

    private fun invalidate() {
        isInvalid = true
    }

    val monthlySku: String
        get() = YoModel.remoteConfig.getString("month_sku") ?: UNLIMITED_MONTHLY

    val yearlySku: String
        get() {
            // Precedence is the Huawei promo coupon, then a nonzero license discount, then
            // year_sku with the debug overrides, falling back to UNLIMITED_YEARLY.
            val hasPromo = coupon == HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON
            if (hasPromo) {
                return if (DebugFlags.isDebug) YEARLY_40_OFF else HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID
            }
            var yearSku = YoModel.remoteConfig.getString("year_sku")
            if (LocationIdResolver.store == StoreType.RUSTORE && DebugFlags.isDebug) {
                yearSku = TEST_DAY_SUBSCRIPTION_ID
            }
            if (LocationIdResolver.store == StoreType.APPBAZAR && DebugFlags.isDebug) {
                yearSku = "test_day_16"
            }
            yearSku = yearSku ?: UNLIMITED_YEARLY

            val licenseManager = YoModel.licenseManager
            // A discount replaces any year_sku, using yearDiscountId or YEARLY_40_OFF when that is
            // null.
            val isDiscount = licenseManager.discountPercent != 0
            val discountYearSku = licenseManager.yearDiscountId ?: YEARLY_40_OFF
            if (isDiscount) return discountYearSku

            return yearSku
        }

    val lifetimeSku: String
        get() {
            return if (DebugFlags.isDebug) "test_inapp_36" else UNLIMITED_LIFETIME
        }

    override var hasUserTriedIntroductorySubscription: Boolean = false

    /**
     * Set by BillingController whenever the service reports purchases.
     */
    @JvmField
    var werePurchasesUpdated = false

    var coupon: String? = null

    companion object {
        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"

        const val YEARLY_40_OFF = "yearly_40_off"
        const val UNLIMITED_YEARLY = "unlimited_yearly"
        const val UNLIMITED_MONTHLY = "unlimited_monthly"
        const val TEST_DAY_SUBSCRIPTION_ID = "test_day_2"
        const val UNLIMITED_LIFETIME = "unlimited_lifetime"

        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"
    }
}
