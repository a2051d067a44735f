package rs.lib.mp.pixi

/** A filled circle of one [color] (0xRRGGBB) and [radius] around its origin. */
class Circle : DisplayObject() {
    var color = 0
    var radius = 0f
}
