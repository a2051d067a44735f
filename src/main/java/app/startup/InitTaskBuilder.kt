package app.startup

import app.tasks.InstallationIdTask
import rs.core.task.CompositeTask

/**
 * Builds the startup tasks that run once the host load has finished.
 */
class InitTaskBuilder {
    fun build(list: CompositeTask) {
        list.add(InstallationIdTask(), true)
    }
}
