package math

/** A colour's red, green, blue and alpha as the fishing scene multiplies a colour transform by them. */
typealias Vector4 = RgbaColor
