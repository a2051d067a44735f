package stage

/**
 * Where the UI atlas of a density class lies: the bitmap and the JSON of its named regions.
 */
object UiAtlasPaths {
    fun atlasPath(density: String): String = "assets://ui/${density}_ui.png"

    fun dataPath(density: String): String = "assets://ui/${density}_ui.txt"
}
