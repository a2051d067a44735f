package graphics

/** The flicker of color.ColorUtil, as the fishing scene calls it (Easing.ease): the gold fish's glint. */
typealias Easing = color.ColorUtil
