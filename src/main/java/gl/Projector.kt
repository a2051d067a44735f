package gl

/**
 * The perspective a landscape is projected with: the vertical field of view [fov] in degrees and
 * the range of heights [minY]..[maxY] it shows.
 */
class Projector {
    var fov = 0f
        private set
    var minY = 0f
        private set
    var maxY = 0f
        private set

    fun setFov(value: Float) { fov = value }
    fun setMinY(value: Float) { minY = value }
    fun setMaxY(value: Float) { maxY = value }
}
