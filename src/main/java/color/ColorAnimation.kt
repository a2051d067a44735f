package color

/** ColorUtil's flicker, as the winter fishing calls it (ColorAnimation.pulse): the gold fish's glint. */
typealias ColorAnimation = ColorUtil
