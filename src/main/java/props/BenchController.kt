package props

import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor

/**
 * The village bench in [view], where the grandpa and the grandma sit: each sitter keeps a seat of
 * its own, an x offset from the bench's route node.
 */
class BenchController(private val view: LandscapeView) {
    private val seats = intArrayOf(-35, 35)
    private val sitters = arrayOfNulls<String>(seats.size)

    /** [actor]'s seat: the one it had, else the first free one (the last when both are taken). */
    fun offsetFor(actor: Actor): Int {
        val name = actor.name
        var index = sitters.indexOf(name)
        if (index < 0) {
            index = sitters.indexOf(null).takeIf { it >= 0 } ?: (seats.size - 1)
            sitters[index] = name
        }
        return seats[index]
    }
}
