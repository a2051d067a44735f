package rs.lib.mp.pixi

/**
 * A display object that shows a texture, or a solid placeholder of [width] x [height] without one.
 */
open class Sprite(var texture: Texture? = null) : DisplayObject() {
    var width = texture?.width?.toFloat() ?: 0f
    var height = texture?.height?.toFloat() ?: 0f
    var color = 0xFFFFFF
}
