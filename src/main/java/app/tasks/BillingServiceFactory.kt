package app.tasks

import billing.UnpaidBillingService
import payment.BillingService

/**
 * The store's billing service for this build: here the stand-in that answers unpaid.
 */
class BillingServiceFactory {
    fun create(): BillingService = UnpaidBillingService()
}
