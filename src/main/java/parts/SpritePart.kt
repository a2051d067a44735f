package parts

import landscape.LandscapePart
import rs.lib.mp.pixi.Sprite

/**
 * A part that shows one sprite, named after the part, [distance] away. A [seasonal] sprite
 * changes with the season; [snapToBottom] pins it to the bottom of its container.
 */
open class SpritePart(name: String, distance: Float) : LandscapePart(name) {
    @JvmField
    var snapToBottom = false

    @JvmField
    var seasonal = false

    var isUnderWater = false
        private set
    var sprite: Sprite? = null
        private set

    init {
        setDistance(distance)
    }

    fun setUnderWater(value: Boolean) {
        isUnderWater = value
    }

    override fun doAttach() {
        val sprite = Sprite().also { it.name = name }
        container.addChild(sprite)
        this.sprite = sprite
    }

    override fun doDetach() {
        sprite?.dispose()
        sprite = null
    }
}
