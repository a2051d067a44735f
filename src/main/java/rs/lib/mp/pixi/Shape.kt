package rs.lib.mp.pixi

/**
 * A filled circle of [radius] around its position.
 */
class Shape : DisplayObject() {
    var radius = 0f
    var color = 0xFFFFFF
}
