package landscape.creature

import rs.lib.mp.gl.actor.ActorScript

/**
 * Brings a creature back to the height [targetY] in [DURATION_MS], at an even pace, then finishes.
 */
class ReturnToPointScript(private val creature: Creature, private val targetY: Float) : ActorScript(creature) {
    private var startY = 0f
    private var elapsedMs = 0L

    override fun doStart() {
        startY = creature.worldY
        elapsedMs = 0L
    }

    override fun doTick(deltaMs: Long) {
        elapsedMs += deltaMs
        val t = (elapsedMs.toFloat() / DURATION_MS).coerceAtMost(1f)
        creature.worldY = startY + (targetY - startY) * t
        if (t >= 1f) finish()
    }

    companion object {
        const val DURATION_MS = 500L
    }
}
