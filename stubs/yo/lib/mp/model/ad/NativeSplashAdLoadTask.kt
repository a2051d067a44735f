package yo.lib.mp.model.ad

import rs.core.task.Task2

/**
 * STAND-IN for loading the post-splash native ad (ad networks are not rebuilt here): the stand-in
 * networks have no fill, so the load ends at once without an ad, well within [timeoutMs].
 */
class NativeSplashAdLoadTask(val owner: NativeSplashAdOwner) : Task2() {
    var timeoutMs = 0L

    override fun doStart() {
        done()
    }
}
