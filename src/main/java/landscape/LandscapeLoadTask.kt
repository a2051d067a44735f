package landscape

import app.landscape.LandscapeFactory
import rs.core.RsError
import rs.core.task.CompositeTask
import rs.core.task.WaitTask
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Loads the native landscape [landscapeId] on the renderer's thread: creates its content, builds it
 * (init) with its info (the collection's, else a new one put there), then waits for the tasks it queues and for its parts' Spine loaders. [landscape] is set
 * once it has been built.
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
        content.onLoadTasks(this)
        if (content.isViewSet) addSpineLoaders(content.view.rootPart)
    }

    private fun addSpineLoaders(part: LandscapePart) {
        part.createSpineLoaders()?.let { add(WaitTask(it)) }
        for (child in part.children) addSpineLoaders(child)
    }
}
