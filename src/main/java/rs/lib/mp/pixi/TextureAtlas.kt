package rs.lib.mp.pixi

/**
 * A texture with named regions in it (x, y, width, height in pixels).
 */
class TextureAtlas(val texture: Texture, val regions: Map<String, Rectangle>) {
    fun getRegion(name: String): Rectangle? = regions[name]
}
