package lc

import landscape.LandscapeLoadTask
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * Makes the task that loads a landscape under a context.
 */
object LandscapeLoadTaskFactory {
    fun create(context: LandscapeContext, landscapeId: String): LandscapeLoadTask = LandscapeLoadTask(context, landscapeId)
}
