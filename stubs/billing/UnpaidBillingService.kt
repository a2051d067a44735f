package billing

import payment.BillingService
import payment.Purchase
import rs.core.event.Signal
import rs.core.log
import rs.core.task.Task2

/**
 * Stand-in for the store's billing service (Play Billing and the other stores' SDKs), which is not
 * rebuilt here. It answers unpaid: no purchases and no products. Only a test's own call to
 * setTestPurchases gives it purchases.
 */
class UnpaidBillingService : BillingService {
    override var purchases: List<Purchase> = emptyList()
        private set

    override val onPurchasesUpdated = Signal()

    override fun start() {
        onPurchasesUpdated.dispatch()
    }

    override fun createSkuDetailsTask(skuIds: List<String>, refresh: Boolean): Task2 = object : Task2() {
        override fun doStart() {
            done()
        }
    }

    override fun openSubscriptionPage(sku: String) {
        log("UnpaidBillingService: no store to open the page of $sku")
    }

    fun setTestPurchases(value: List<Purchase>) {
        purchases = value
        onPurchasesUpdated.dispatch()
    }
}
