package rs.lib.mp.pixi

import file.BinaryFileLoader
import rs.core.task.CompositeTask

/**
 * The UI atlas: named frames of one texture page. The art is placeholder, so each frame is a
 * texture of the frame's size that the GL stand-in does not draw. An atlas made from a path is a
 * task that loads its frames from "<path>.txt" (the same lines as [parse] reads) for a density.
 */
class UiAtlas(val renderer: MpRenderer, frames: Map<String, Rectangle>) : CompositeTask() {
    private val textures = HashMap<String, Texture>()
    private var path: String? = null

    init {
        putFrames(frames)
    }

    /** An atlas loaded from "<path>.txt"; [density] is the screen density it is drawn for (2 is xhdpi). */
    constructor(renderer: MpRenderer, path: String, density: Int) : this(renderer, emptyMap()) {
        this.path = path
    }

    private fun putFrames(frames: Map<String, Rectangle>) {
        for ((name, rect) in frames) textures[name] = Texture(renderer, rect.width.toInt(), rect.height.toInt())
    }

    override fun doInit() {
        val path = path ?: return
        val task = BinaryFileLoader.instance.create("$path.txt")
        task.onFinishCallback = FinishCallback {
            val data = task.data ?: return@FinishCallback
            putFrames(parseFrames(String(data)))
        }
        add(task)
    }

    /** The loaded atlas: null until it has loaded, and after a failed load. */
    val content: UiAtlas?
        get() = if (isSuccess()) this else null

    /** The atlas's frames, to hand on once loaded. */
    val atlasData: UiAtlas
        get() = this

    /** The frame's texture, or null when the atlas has no frame of that name. */
    fun findTexture(name: String): Texture? = textures[name]

    fun getTexture(name: String): Texture = findTexture(name) ?: error("texture not found in the UI atlas, name=$name")

    fun createSprite(name: String): Sprite = Sprite(getTexture(name))

    /** The icon [name] of the atlas. */
    fun getIcon(name: String): Texture = getTexture(name)

    /** The atlas as a store of shapes (a kite's and its ropes' textures), once loaded. */
    val store: UiAtlas
        get() = this

    fun getShape(name: String): Texture = getTexture(name)

    companion object {
        /** The density class ([UiDpi] id) of this screen's UI art. */
        fun resolveDpiId(): String = TextureDensity.current()

        /** Reads the atlas data: one frame a line, "name x y width height". */
        fun parse(renderer: MpRenderer, data: String): UiAtlas = UiAtlas(renderer, parseFrames(data))

        private fun parseFrames(data: String): Map<String, Rectangle> {
            val frames = LinkedHashMap<String, Rectangle>()
            for (line in data.lines()) {
                val parts = line.trim().split(Regex("\\s+"))
                if (parts.size < 5) continue
                frames[parts[0]] = Rectangle(parts[1].toFloat(), parts[2].toFloat(), parts[3].toFloat(), parts[4].toFloat())
            }
            return frames
        }
    }
}
