package rs.lib.mp.pixi

/**
 * The UI atlas: named frames of one texture page. The art is placeholder, so each frame is a
 * texture of the frame's size that the GL stand-in does not draw.
 */
class UiAtlas(val renderer: MpRenderer, frames: Map<String, Rectangle>) {
    private val textures = frames.mapValues { Texture(renderer, it.value.width.toInt(), it.value.height.toInt()) }

    /** The frame's texture, or null when the atlas has no frame of that name. */
    fun findTexture(name: String): Texture? = textures[name]

    fun getTexture(name: String): Texture = findTexture(name) ?: error("texture not found in the UI atlas, name=$name")

    fun createSprite(name: String): Sprite = Sprite(getTexture(name))

    companion object {
        /** Reads the atlas data: one frame a line, "name x y width height". */
        fun parse(renderer: MpRenderer, data: String): UiAtlas {
            val frames = LinkedHashMap<String, Rectangle>()
            for (line in data.lines()) {
                val parts = line.trim().split(Regex("\\s+"))
                if (parts.size < 5) continue
                frames[parts[0]] = Rectangle(parts[1].toFloat(), parts[2].toFloat(), parts[3].toFloat(), parts[4].toFloat())
            }
            return UiAtlas(renderer, frames)
        }
    }
}
