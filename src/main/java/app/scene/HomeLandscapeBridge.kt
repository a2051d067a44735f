package app.scene

import math.Vector2
import spots.PositionProvider

/**
 * Gives the village its spots ([positionProvider]); [reload] builds them anew. Spots 0 to 43 stand in four rows of eleven, 50 apart in x from -50
 * and 150 apart in z from 300, each joined to its row neighbours and to the spot in front and
 * behind it. The tractor's drives end 200 past spots 22 and 24 (-50 and 50 at z 600), beyond the
 * view's edges (+-79 there), so each crosses it; the chickens' spot 25 (100) is at its right edge,
 * and the dog's seat, spot 0, is within the fetch game's reach (200) of spot 1. Spot 2 (the house's)
 * stands in front, at z 150, so that the mow's lawn (spot 0 less 0.4 to 0.6 of the step from spot 0
 * to spot 2) lies at a depth the camera projects (360 to 390), with the dog's seat still near enough
 * (350) for its game.
 */
class HomeLandscapeBridge(private val landscape: HomeLandscape) {
    lateinit var positionProvider: PositionProvider
        private set

    init {
        reload()
    }

    fun reload() {
        val spots = HashMap<Int, Vector2>()
        val paths = ArrayList<Pair<Int, Int>>()
        for (id in 0 until ROWS * COLUMNS) {
            val row = id / COLUMNS
            val column = id % COLUMNS
            spots[id] = Vector2(-50f + column * 50f, 300f + row * 150f)
            if (column > 0) paths.add(id - 1 to id)
            if (row > 0) paths.add(id - COLUMNS to id)
        }
        spots[2] = Vector2(50f, 150f)
        positionProvider = PositionProvider(spots, paths)
    }

    companion object {
        private const val ROWS = 4
        private const val COLUMNS = 11
    }
}
