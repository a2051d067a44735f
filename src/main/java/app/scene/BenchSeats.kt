package app.scene

import rs.lib.mp.gl.actor.Actor

/**
 * The bench by route node 34: its seats, as x offsets from the node (the grandpa's at +20, the
 * grandma's at -40, where the village first places them). An actor keeps the seat it first takes;
 * a new sitter takes the first seat no one holds.
 */
class BenchSeats {
    private val offsets = intArrayOf(20, -40)
    private val holders = arrayOfNulls<Actor>(offsets.size)

    fun getSeatOffset(actor: Actor): Int {
        val held = holders.indexOf(actor)
        if (held >= 0) return offsets[held]
        val free = holders.indexOfFirst { it == null }.takeIf { it >= 0 } ?: 0
        holders[free] = actor
        return offsets[free]
    }

    fun allocate(actor: Actor): Int = getSeatOffset(actor)

    fun getX(actor: Actor): Int = getSeatOffset(actor)
}
