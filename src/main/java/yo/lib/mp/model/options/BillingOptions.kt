package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsGroup
import yo.lib.mp.model.YoModel

/**
 * The billing part of the options: the purchase state of YoModel.billingModel.
 */
object BillingOptions : OptionsGroup("billing") {
    override fun doReadJson(json: JsonObject?) {
        YoModel.billingModel.readJson(json)
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        YoModel.billingModel.writeJson(map)
    }
}
