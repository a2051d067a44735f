package yo.lib.mp.gl.landscape.context

/**
 * What changed in a LandscapeContext: everything, or only the light.
 */
class LandscapeContextDelta(val all: Boolean = false, val light: Boolean = false) {
    val full: Boolean get() = all

    /** The light changed, so the colours of what it lights. */
    val colorsChanged: Boolean get() = light
}
