package fd

import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The wind of a landscape: attached to its context, whose [LandscapeContext.windSpeed] it gives,
 * and played (gusts move) while the landscape plays.
 */
class WindModel {
    var context: LandscapeContext? = null
        private set
    var isPlay = false
        private set

    /** The wind at the landscape in m/s, signed by its direction; 0 when not attached. */
    val speed: Float get() = context?.windSpeed ?: 0f

    fun attach(context: LandscapeContext) {
        this.context = context
    }

    fun setPlay(value: Boolean) {
        isPlay = value
    }

    fun dispose() {
        context = null
    }
}
