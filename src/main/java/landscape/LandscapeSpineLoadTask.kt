package landscape

import rs.core.task.CompositeTask
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

/**
 * Loads a Spine skeleton from a landscape's own files (not the app's assets) on its renderer.
 */
class LandscapeSpineLoadTask(
    val landscape: LandscapeContent,
    val atlasPath: String,
    val skelPaths: Array<String>,
    val folder: String,
    val flags: Int
) : CompositeTask() {
    var obj: SpineObject? = null
        private set

    override fun doInit() {
        val task = SpineLoadTask(landscape.renderer, landscape.spineManager, folder, atlasPath, skelPaths)
        task.onFinishCallback = FinishCallback { obj = task.obj }
        add(task)
    }
}
