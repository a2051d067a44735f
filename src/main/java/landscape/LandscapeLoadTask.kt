package landscape

import app.landscape.LandscapeFactory
import rs.core.RsError
import rs.core.task.CompositeTask
import rs.core.task.WaitScreenTask
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Loads the landscape [landscapeId] on the renderer's thread: creates its content, builds it (init)
 * with its info (the collection's, else a new one put there), then activates it and waits for its
 * own task (LandscapeContent.task: what it queues and its parts' Spine loaders) to finish or fail.
 * [landscape] is set once it has been built.
 */
class LandscapeLoadTask(val context: LandscapeContext, val landscapeId: String) : CompositeTask() {
    var landscape: LandscapeContent? = null
        private set

    override fun doInit() {
        context.renderer.thread.checkThread()
        val content = LandscapeFactory.createContent(landscapeId)
        if (content == null) {
            errorFinish(RsError("landscapeLoad", "Landscape not found: $landscapeId"))
            return
        }
        content.info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        content.init(context, LandscapeFactory.dirPath(landscapeId))
        landscape = content
        // The landscape's own task loads the rest; this load is over when it finishes or fails
        // (the landscape keeps a failed load's error, and its panel offers to try again). The wait
        // runs before the landscape starts, as a landscape with nothing to load finishes at once.
        val wait = WaitScreenTask()
        wait.start()
        content.task.onErrorSignal.add { wait.done() }
        content.task.onFinishSignal.add { wait.done() }
        add(wait)
        content.setActive(true, false)
    }
}
