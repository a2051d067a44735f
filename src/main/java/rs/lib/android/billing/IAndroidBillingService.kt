package rs.lib.android.billing

import payment.BillingService

/**
 * A billing service of an Android store.
 */
interface IAndroidBillingService : BillingService
