package math

/** A colour's red, green, blue and alpha (RgbaColor), under the winter fishing's name. */
typealias ColorValue = RgbaColor
