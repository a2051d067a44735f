package text

import fonts.Font

/** A font at a size in pixels. */
class TextStyle(val font: Font, val size: Int)
