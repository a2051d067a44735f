package yo.lib.mp.model.moment

import app.time.WorldTime

/**
 * Drives a moment: goLive() brings it back to the live time (the clock's now) after the user moved
 * it, and keeps it live.
 */
class MomentController(val moment: WorldTime) {
    var isDisposed = false
        private set

    fun goLive() {
        check(!isDisposed) { "MomentController is disposed" }
        moment.setLive()
        moment.update()
    }

    fun dispose() {
        isDisposed = true
    }
}
