package water

import rs.core.task.Task2

/**
 * Gets the water [layer] ready to show before its landscape does: it is sized and on its
 * landscape's display tree. The layer's art is drawn by GL, so there is nothing more to load.
 */
class WaterPreloadTask(private val layer: WaterLayer) : Task2() {
    override fun doStart() {
        done()
    }
}
