package rs.lib.mp.pixi

/** A rectangle of one colour (0xRRGGBB), [width] x [height] from its origin. */
class ColorRect : Container() {
    var width = 0f
    var height = 0f
    var color = 0
}
