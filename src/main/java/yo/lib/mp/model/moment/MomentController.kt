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

    /**
     * Whether a move back to the live time is under way; goLive() moves the moment at once, so none
     * is left pending after it returns.
     */
    fun isLiveTransitionPending(): Boolean = false

    fun dispose() {
        isDisposed = true
    }
}
