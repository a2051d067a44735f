package h7

/**
 * How a landscape view places its scene on the screen: the scene is shifted by [shiftX] and
 * scaled about ([pivotX], [pivotY]); [near] and [far] are the distances the camera shows.
 */
class Layout {
    var shiftX = 0f
        private set
    var pivotX = 0f
        private set
    var pivotY = 0f
        private set
    var near = 0f
        private set
    var far = 0f
        private set

    fun setShiftX(value: Float) {
        shiftX = value
    }

    fun setPivotX(value: Float) {
        pivotX = value
    }

    fun setPivotY(value: Float) {
        pivotY = value
    }

    fun setNear(value: Float) {
        near = value
    }

    fun setFar(value: Float) {
        far = value
    }
}
