/*
 * Connects a BillingService to the shared billing model: start() subscribes to purchase updates
 * and starts the service, and each update picks the qualifying purchase and writes it into
 * YoModel.billingModel. It also builds the list of product ids to query details for, from remote
 * config with store- and debug-specific overrides, and forwards subscription page requests to the
 * service. Methods that use the service assume it was passed in non-null.
 */
package yo.lib.mp.model.billing

import app.core.DebugFlags
import app.core.LocationIdResolver
import app.core.Store as StoreType
import app.logging.AppLogger
import rs.core.task.Task2
import payment.BillingService
import payment.Purchase
import yo.lib.mp.model.YoModel

class BillingController(service: BillingService) {
    private var service: BillingService? = null
    var isStarted = false

    init {
        this.service = service
    }

    /**
     * Sets werePurchasesUpdated before purchase, so listeners fired by the purchase setter already
     * see the flag set.
     */
    private val onPurchasesUpdated: () -> Unit = {
        val purchase = findPurchase(this.service!!.purchases)
        model.werePurchasesUpdated = true
        model.purchase = purchase
    }

    fun getService(): BillingService? {
        return service
    }

    fun start() {
        this.isStarted = true
        this.service!!.onPurchasesUpdated.add(onPurchasesUpdated)
        this.service!!.start()
    }

    /**
     * Looks only at the purchase findPurchase picks, e.g. purchases unlimited_monthly then
     * yearly_40_off give true, but the reverse order gives false.
     */
    fun isDiscountStillGranted(): Boolean {
        val subscriptionId = findPurchase(this.service!!.purchases)?.sku ?: return false
        if (subscriptionId == BillingModel.YEARLY_40_OFF
                || subscriptionId == BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID) {
            return true
        }
        return false
    }

    // the last purchase that is a subscription or a lifetime purchase
    private fun findPurchase(purchases: List<Purchase>): Purchase? {
        var found: Purchase? = null
        for (purchase in purchases) {
            val sku = purchase.sku
            // Any sku containing monthly or yearly qualifies, including yearly_40_off;
            // unlimited_lifetime counts only on the RUSTORE store.
            if (sku.contains("monthly") || sku.contains("yearly")
                    || (sku == BillingModel.UNLIMITED_LIFETIME && LocationIdResolver.store == StoreType.RUSTORE)
                    || sku == "test_inapp_36" || sku == BillingModel.TEST_DAY_SUBSCRIPTION_ID
                    || sku == "test_day_16") {
                found = purchase
            }
        }
        return found
    }

    fun createSkuDetailsTask(refresh: Boolean): Task2 {
        val skuIds = ArrayList<String>()
        var sku = YoModel.remoteConfig.getString("month_sku")
        if (sku == null) {
            sku = BillingModel.UNLIMITED_MONTHLY
        }
        // An empty remote value drops the monthly id, while a missing one falls back to
        // UNLIMITED_MONTHLY.
        if (sku != "") {
            skuIds.add(sku)
        }
        var yearSku = YoModel.remoteConfig.getString("year_sku")
        // The debug overrides run before the null check, so in debug builds on these stores a
        // missing year_sku is not logged.
        if (LocationIdResolver.store == StoreType.RUSTORE && DebugFlags.isDebug) {
            yearSku = BillingModel.TEST_DAY_SUBSCRIPTION_ID
        }
        if (LocationIdResolver.store == StoreType.APPBAZAR && DebugFlags.isDebug) {
            yearSku = "test_day_16"
        }
        if (yearSku == null) {
            AppLogger.logException(IllegalStateException("yearSku is null"))
            yearSku = BillingModel.UNLIMITED_YEARLY
        }
        if (yearSku != "") {
            skuIds.add(yearSku)
        }
        if (LocationIdResolver.store == StoreType.RUSTORE) {
            skuIds.add(this.model.lifetimeSku)
        }

        // Ids end up in the order monthly, yearly, lifetime on RUSTORE, discounted yearly, then
        // the Huawei 40 off id.
        val discountYearSku = YoModel.remoteConfig.getString("sale_year_sku")
                ?: BillingModel.YEARLY_40_OFF
        if (discountYearSku != "") {
            skuIds.add(discountYearSku)
        }
        if (LocationIdResolver.store == StoreType.HUAWEI) {
            skuIds.add(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID)
        }
        return service!!.createSkuDetailsTask(skuIds, refresh)
    }

    /**
     * Opens the subscription page for the given subscription.
     * @param subscription subscription info
     */
    fun openSubscriptionPage(subscription: Purchase) {
        val sku = subscription.sku
        service!!.openSubscriptionPage(sku)
    }

    val model: BillingModel
        get() = YoModel.billingModel
}
