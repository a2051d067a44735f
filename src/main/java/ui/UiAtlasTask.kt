package ui

import app.json.JsonHelper
import file.BinaryFileLoadTask
import file.BinaryFileLoader
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.float
import rs.core.RsError
import rs.core.task.CompositeTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpRenderer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureAtlas

/**
 * Loads the UI atlas: the bitmap at [atlasPath] and its regions from the JSON at [dataPath]
 * ({"regions": {"name": [x, y, w, h], ...}}). Other UI loads may be added as children.
 */
class UiAtlasTask(val renderer: MpRenderer, val atlasPath: String, val dataPath: String) : CompositeTask() {
    lateinit var atlas: TextureAtlas
        private set
    private lateinit var bitmapTask: MpBitmapTextureLoadTask
    private lateinit var dataTask: BinaryFileLoadTask

    override fun doInit() {
        bitmapTask = renderer.getGl().loadBitmapTexture(renderer, atlasPath, 0)
        add(bitmapTask)
        dataTask = BinaryFileLoader.instance.create(dataPath)
        add(dataTask)
    }

    override fun doChildFinish(childTask: rs.core.task.Task2) {
        super.doChildFinish(childTask)
        if (!bitmapTask.isSuccess || !dataTask.isSuccess || this::atlas.isInitialized) return
        val texture = bitmapTask.texture ?: return
        val regions = LinkedHashMap<String, Rectangle>()
        try {
            val json = JsonHelper.parse(String(checkNotNull(dataTask.data))) as JsonObject
            json["regions"]?.jsonObject?.forEach { (name, value) ->
                val r = value.jsonArray.map { it.jsonPrimitive.float }
                regions[name] = Rectangle(r[0], r[1], r[2], r[3])
            }
        } catch (e: Exception) {
            errorFinish(RsError("uiAtlas", "UI atlas data error", "path=$dataPath, " + e.message))
            return
        }
        atlas = TextureAtlas(texture, regions)
    }
}
