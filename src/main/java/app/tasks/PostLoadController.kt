package app.tasks

import rs.core.log

/**
 * Runs after the model has started on load.
 */
class PostLoadController {
    fun start() {
        log("PostLoadController", "start()")
    }
}
