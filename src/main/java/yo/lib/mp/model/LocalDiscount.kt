/*
 * Holds an optional locally granted discount: a product id and an expiration instant. The discount
 * is active only while the expiration is set and still in the future. Its percent comes from
 * findDiscountPercent, which recognizes only "yearly_40_off" (40) and gives 0 for any other id. It
 * is persisted under the "localDiscount" key. writeJson skips it when the expiration is unset, and
 * readJson leaves both fields as they are when that key is absent.
 */
package yo.lib.mp.model

import app.core.AppContext
import app.json.JsonHelper
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import time.TimeUtil

class LocalDiscount {
    /**
     * Reading this lateinit field before readJson assigns it throws.
     */
    lateinit var yearDiscountId: String
    var expirationGmt: Long = 0

    fun getValuePercent(): Int {
        var result = findDiscountPercent(yearDiscountId)
        // An unrecognized id throws instead of returning 0.
        if (result == 0) {
            throw IllegalStateException("Unexpected id=" + yearDiscountId)
        }
        return result
    }

    fun initWithDurationDays(duration: Long) {
        var timezone = TimeUtil.getUtcOffset()
        // Expiry is the start of local today plus duration+1 days, adjusted by the UTC offset.
        // Duration 0 expires at the start of tomorrow.
        expirationGmt = TimeUtil.withOffset(TimeUtil.startOfDay(TimeUtil.localNow()) + (duration + 1) * 86400000L, timezone)
    }

    fun isActive(): Boolean {
        return !TimeUtil.isUnset(expirationGmt) && expirationGmt > TimeUtil.now()
    }

    fun readJson(j: JsonElement?) {
        val json = JsonHelper.getObject(j, "localDiscount") ?: return
        // Once the object exists, its "id" is required.
        yearDiscountId = JsonHelper.getString(json, "id") ?: throw IllegalStateException("Required value was null.")
        expirationGmt = TimeUtil.parseGmt(JsonHelper.getString(json, "expirationGmt"))
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        AppContext.get().checkInit()
        if (TimeUtil.isUnset(expirationGmt)) return
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.put(map, "id", yearDiscountId)
        JsonHelper.put(map, "expirationGmt", TimeUtil.formatGmt(expirationGmt))
        parent["localDiscount"] = JsonObject(map)
    }

    companion object {
        fun isDiscountKnown(id: String?): Boolean {
            return findDiscountPercent(id) != 0
        }

        fun findDiscountPercent(productId: String?): Int {
            if (productId == "yearly_40_off") {
                return 40
            }
            return 0
        }
    }
}
