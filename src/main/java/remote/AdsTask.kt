package remote

import build.YoBuild
import kotlinx.serialization.json.JsonObject
import rs.core.task.Task2
import wb.AdsBootstrap

/**
 * Starts the ad networks after the options read ([json]); needed in a build with ads.
 */
class AdsTask(val json: JsonObject?) : Task2() {
    override fun doNeed(): Boolean = YoBuild.hasAds()

    override fun doStart() {
        AdsBootstrap.run()
        done()
    }
}
