package rs.lib.mp.pixi

/**
 * A solid rectangle of [color] and [width] x [height]; when interactive it takes the taps that
 * land on it.
 */
open class ColorBox : Sprite() {
    override fun hitTest(localX: Float, localY: Float): DisplayObject? {
        if (!visible || !isInteractive) return null
        return if (localX >= 0 && localY >= 0 && localX < width && localY < height) this else null
    }
}
