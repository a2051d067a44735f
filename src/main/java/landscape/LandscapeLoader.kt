package landscape

import app.landscape.LandscapeFactory
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The preload's entry to landscape loading: a task that loads the native landscape [id] in [context]
 * (not yet started; call on the renderer's thread).
 */
object LandscapeLoader {
    fun load(context: LandscapeContext, id: String): LandscapeLoadTask = LandscapeFactory.create(context, id)
}
