package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsGroup
import yo.lib.mp.model.YoModel

/**
 * The licence part of the options: trial start and local discount of YoModel.licenseManager.
 */
object LicenseOptions : OptionsGroup("license") {
    override fun doReadJson(json: JsonObject?) {
        YoModel.licenseManager.readJson(json)
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        YoModel.licenseManager.writeJson(map)
    }
}
