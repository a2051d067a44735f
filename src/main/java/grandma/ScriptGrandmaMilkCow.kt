package grandma

import math.Vector2

/**
 * The grandma's milking scene as the cow sees it (the sender of "cow_init_milk"): the route node
 * the cow is milked at and the offset from it.
 */
interface ScriptGrandmaMilkCow {
    fun getMilkPosition(): Int

    fun getOffset(): Vector2
}
