package fonts

/** A typeface by name; the text stand-in measures and draws nothing. */
class Font(val name: String)

object FontManager {
    private val default = Font("default")

    fun defaultFont(): Font = default
}
