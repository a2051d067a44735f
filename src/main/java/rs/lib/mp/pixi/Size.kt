package rs.lib.mp.pixi

/**
 * A width and a height in pixels.
 */
class Size(val width: Float, val height: Float)
