package image

/**
 * A sky mask: one byte a pixel, row by row, 0xFF where the land is.
 */
class MaskImage(val width: Int, val height: Int, val pixels: ByteArray?)
