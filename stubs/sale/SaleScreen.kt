// Stand-in for the billing sale screen (a store purchase UI), which cannot run here: opening it
// only logs; nothing is offered or bought.
package sale

import android.app.Activity
import rs.core.log

object SaleScreen {
    @JvmStatic
    fun open(activity: Activity, fromNotification: Boolean) {
        log("SaleScreen", "open, fromNotification=$fromNotification")
    }
}
