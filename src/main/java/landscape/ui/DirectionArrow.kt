package landscape.ui

import assets.UiAssets
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Sprite

/**
 * An arrow that points the user towards something: [direction] 0 left, 1 up, 2 right, 3 down.
 */
class DirectionArrow : Container() {
    private val arrow = Sprite(UiAssets.instance.uiAtlas.findTexture("arrow"))

    var direction = 0

    init {
        addChild(arrow)
    }
}
