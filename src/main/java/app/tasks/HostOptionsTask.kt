package app.tasks

import rs.core.task.Task2

/**
 * The host's step after the options are read; Host waits for its finish to choose the landscape
 * repository.
 */
class HostOptionsTask : Task2() {
    override fun doStart() {
        done()
    }
}
