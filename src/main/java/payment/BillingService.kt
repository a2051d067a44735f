package payment

import rs.core.event.Signal
import rs.core.task.Task2

/**
 * The store's billing: the user's purchases, updated as the store reports them.
 */
interface BillingService {
    val purchases: List<Purchase>

    val onPurchasesUpdated: Signal

    /**
     * Connects to the store, which then reports the purchases.
     */
    fun start()

    fun createSkuDetailsTask(skuIds: List<String>, refresh: Boolean): Task2

    fun openSubscriptionPage(sku: String)
}
