package rs.core.task

import landscape.LandscapeContent
import landscape.LandscapePart

/**
 * Loads what a landscape needs before it shows: the tasks the landscape adds (onLoadTasks) and
 * its parts' Spine loaders. It is the landscape's own task (LandscapeContent.task): while the
 * landscape is active its error is held, so the task waits until the landscape tries again.
 */
class LandscapeContentTask(val landscape: LandscapeContent) : CompositeTask() {
    init {
        name = "LandscapeContentTask"
    }

    override fun doInit() {
        landscape.onLoadTasks(this)
        if (landscape.isViewSet) addSpineLoaders(landscape.view.rootPart)
    }

    private fun addSpineLoaders(part: LandscapePart) {
        part.createSpineLoaders()?.let { add(WaitTask(it)) }
        for (child in part.children) addSpineLoaders(child)
    }
}
