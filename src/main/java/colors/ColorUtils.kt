package colors

object ColorUtils {
    /** The ARGB colour of an RGB colour with [alpha] (0..255, opaque by default). */
    fun withAlpha(rgb: Int, alpha: Int = 255): Int = (alpha shl 24) or (rgb and 0xFFFFFF)
}
