package app.garden

import kotlin.math.abs

/**
 * A front-facing passer-by (gender 1 a man, 2 a woman, or a skeleton) crossing the garden at a
 * walk, facing the way it goes; [getFrontNames] are the sounds it makes.
 */
class WomanTask(scene: GardenScene) : GardenTask(scene) {
    private var gender = 1
    private var flipped = false
    private var scale = 1f
    private var facing = 1

    fun setGender(value: Int) {
        gender = value
    }

    fun setFlipped(value: Boolean) {
        flipped = value
    }

    fun setScale(value: Float) {
        scale = value
    }

    fun getFacing(): Int = facing

    /** 1 walks to the right, -1 to the left; the figure is mirrored to face that way. */
    fun setFacing(value: Int) {
        facing = value
        val o = `object` ?: return
        o.scaleY = scale
        o.scaleX = abs(scale) * value * if (flipped) -1 else 1
        speed = WALK_SPEED * scale * value
    }

    fun getFrontNames(): Array<String>? = if (gender == 2) arrayOf("woman") else arrayOf("man")

    companion object {
        /** Pixels a second at scale 1. */
        const val WALK_SPEED = 40f
    }
}
