package app.landscape.hud

import rs.core.event.ObservableValue
import rs.lib.mp.pixi.Container

/**
 * The layer of the HUD's controls over the landscape: it slides away while the HUD is hidden and
 * [show] brings it back. Its [model] holds the mode: 0 shown, 1 hidden.
 */
class Hud(val screen: LandscapeHudView) : Container() {
    class Model {
        val onChange = ObservableValue<Any?>()

        @get:JvmName("modeValue")
        var mode = 0
            set(value) {
                if (field == value) return
                field = value
                onChange.dispatch(value)
            }

        fun getMode(): Int = mode
    }

    @get:JvmName("modelValue")
    val model = Model()

    fun getModel(): Model = model

    fun show() {
        visible = true
        model.mode = 0
    }

    fun hide() {
        visible = false
        model.mode = 1
    }

    /**
     * The controls step aside while a game runs over the landscape.
     */
    fun applyGameState(playing: Boolean) {
        if (playing) hide() else show()
    }
}
