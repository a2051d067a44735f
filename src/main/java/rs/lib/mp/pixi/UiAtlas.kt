package rs.lib.mp.pixi

import rs.core.task.CompositeTask

/**
 * A UI atlas: loads the texture "<path>.png" on [renderer] for the given [density] (2 is xhdpi).
 */
class UiAtlas(val renderer: MpRenderer, val path: String, val density: Int) : CompositeTask() {
    var texture: Texture? = null
        private set

    override fun doInit() {
        val task = MpBitmapTextureLoadTask(renderer, "$path.png", 0)
        task.onFinishCallback = FinishCallback { texture = task.texture }
        add(task)
    }
}
