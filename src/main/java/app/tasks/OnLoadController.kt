package app.tasks

import rs.core.log

/**
 * Runs when the host load finishes, before the model starts.
 */
class OnLoadController {
    fun start() {
        log("OnLoadController", "start()")
    }
}
