package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

/**
 * Helpers for the actors of a scene.
 */
object ActorUtil {
    /**
     * Keeps the z-ordered actors of [container] in depth order (the farthest drawn first) on each
     * frame while the container is on the stage.
     */
    fun prepare(container: Container) {
        val ticker = container.stage?.renderer?.ticker ?: return
        lateinit var onTick: () -> Unit
        onTick = {
            if (container.stage == null) ticker.onTick.remove(onTick) else sortByDepth(container)
        }
        ticker.onTick.add(onTick)
    }

    /** Puts the z-ordered actors of [container] in depth order, in the places they hold among its children. */
    fun sortByDepth(container: Container) {
        val slots = ArrayList<Int>()
        val actors = ArrayList<Actor>()
        for ((i, child) in container.children.withIndex()) {
            if (child is Actor && child.isZOrderUpdateEnabled) {
                slots.add(i)
                actors.add(child)
            }
        }
        actors.sortByDescending { it.worldZ }
        for ((k, i) in slots.withIndex()) container.children[i] = actors[k]
    }
}
