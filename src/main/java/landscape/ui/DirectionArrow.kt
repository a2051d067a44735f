package landscape.ui

import assets.UiAssets
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite
import kotlin.math.PI

/**
 * An arrow that points the user towards something: [direction] 0 left, 1 up, 2 right, 3 down.
 */
class DirectionArrow : Container() {
    private val arrow = Sprite(UiAssets.instance.uiAtlas.findTexture("arrow"))

    /** Turns the arrow a quarter turn clockwise for each step from left. */
    var direction = 0
        set(value) {
            field = value
            arrow.rotation = value * (PI / 2).toFloat()
        }

    init {
        addChild(arrow)
    }
}
