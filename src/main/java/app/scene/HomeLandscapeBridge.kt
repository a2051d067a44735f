package app.scene

import math.Vector2
import spots.PositionProvider

/**
 * Gives the village its spots ([positionProvider]); [reload] builds them anew. The first commit
 * gives no spot coordinates: spots 0 to 43 stand in four rows of eleven, 180 apart in x from
 * -1100 and 150 apart in z from 300, each joined to its row neighbours and to the spot in front
 * and behind it (180 keeps the dog's seat, spot 0, within the fetch game's reach of spot 1).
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
            spots[id] = Vector2(-1100f + column * 180f, 300f + row * 150f)
            if (column > 0) paths.add(id - 1 to id)
            if (row > 0) paths.add(id - COLUMNS to id)
        }
        positionProvider = PositionProvider(spots, paths)
    }

    companion object {
        private const val ROWS = 4
        private const val COLUMNS = 11
    }
}
