package app.time

/**
 * A moment of the world's time: live (now) or fixed, with the time scale of the location it
 * belongs to.
 */
class WorldTime {
    private var live = true
    var timeScale = 1f
        private set

    fun isLive(): Boolean = live

    fun setLive() {
        live = true
    }

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    fun assign(other: WorldTime) {
        live = other.live
        timeScale = other.timeScale
    }
}
