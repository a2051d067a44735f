package ui

import file.BinaryFileLoadTask
import file.BinaryFileLoader
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpRenderer
import rs.lib.mp.pixi.UiAtlas

/**
 * Loads the app's UI atlas: the bitmap at [atlasPath] and its frames from [dataPath] (UiAtlas
 * lines, "name x y width height"). Other UI loads may be added as children.
 */
class UiAtlasTask(val renderer: MpRenderer, val atlasPath: String, val dataPath: String) : CompositeTask() {
    lateinit var atlas: UiAtlas
        private set
    private lateinit var bitmapTask: MpBitmapTextureLoadTask
    private lateinit var dataTask: BinaryFileLoadTask

    override fun doInit() {
        bitmapTask = renderer.getGl().loadBitmapTexture(renderer, atlasPath, 0)
        add(bitmapTask)
        dataTask = BinaryFileLoader.instance.create(dataPath)
        add(dataTask)
    }

    /** Parsed when the last child is done (the composite finishes before its last child's doChildFinish). */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (error != null || isCancelled) return
        atlas = UiAtlas.parse(renderer, String(checkNotNull(dataTask.data) { "UI atlas data missing, path=$dataPath" }))
    }
}
