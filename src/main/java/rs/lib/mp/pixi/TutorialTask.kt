package rs.lib.mp.pixi

import rs.core.task.CompositeTask

/**
 * Loads the [count] tutorial pages under [path] ("<path>/1.png" ...); [result] holds their
 * textures in order once the task has finished well.
 */
class TutorialTask(private val renderer: MpRenderer, private val path: String, private val count: Int) : CompositeTask() {
    private val pageTasks = ArrayList<MpBitmapTextureLoadTask>()
    var result: List<Texture> = emptyList()
        private set

    override fun doInit() {
        for (i in 1..count) {
            val task = renderer.getGl().loadBitmapTexture(renderer, "assets://$path/$i.png", 0)
            pageTasks.add(task)
            add(task)
        }
    }

    override fun doFinish(e: rs.core.task.TaskEvent) {
        super.doFinish(e)
        if (isSuccess) result = pageTasks.mapNotNull { it.texture }
    }
}
