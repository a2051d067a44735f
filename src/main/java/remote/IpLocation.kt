package remote

import kotlinx.serialization.json.JsonObject
import rs.core.task.Task2
import yo.lib.mp.model.YoModel

/**
 * Looks the device's place up by its internet address after the options read ([json]); needed
 * while no IP location is known.
 */
class IpLocation(val json: JsonObject?) : Task2() {
    override fun doNeed(): Boolean = YoModel.locationManager.ipLocationInfo == null

    override fun doStart() {
        YoModel.locationManager.startIpDetect().onFinishSignal.add { done() }
    }
}
