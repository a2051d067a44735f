package rs.lib.mp.pixi

/**
 * A texture with named regions in it (x, y, width, height in pixels).
 */
class TextureAtlas(val texture: Texture, val regions: Map<String, Rectangle>) {
    fun getRegion(name: String): Rectangle? = regions[name]

    private val textures = HashMap<String, Texture>()

    /** The region's texture, or null when the atlas has no region of that name. */
    fun findTexture(name: String): Texture? {
        val r = regions[name] ?: return null
        return textures.getOrPut(name) { Texture(texture.renderer, r.width.toInt(), r.height.toInt()) }
    }

    fun getTexture(name: String): Texture = findTexture(name) ?: error("texture not found in the atlas, name=$name")

    fun createSprite(name: String): Sprite = Sprite(getTexture(name))
}
