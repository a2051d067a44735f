package app.main

import rs.core.log
import yo.lib.mp.model.YoModel

/**
 * The main screen's side of billing: starts the billing controller, checks purchases on resume
 * and opens the subscription offer.
 */
class SubscriptionController(private val fragment: MainFragment) {
    fun start() {
        val controller = YoModel.billingController ?: return
        if (!controller.isStarted) controller.start()
    }

    fun checkPurchases(refresh: Boolean) {
        val controller = YoModel.billingController ?: return
        controller.createSkuDetailsTask(refresh).start()
    }

    fun openSubscription(itemId: Int, requestCode: Int) {
        log("SubscriptionController", "openSubscription item=$itemId")
        sale.SaleScreen.open(fragment.requireActivity(), false)
        fragment.afterNativePopupClosed()
    }

    fun dispose() {
    }
}
