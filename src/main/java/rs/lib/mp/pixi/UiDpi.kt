package rs.lib.mp.pixi

/**
 * The density classes the UI art comes in, lowest first (TextureDensity picks one).
 */
object UiDpi {
    private val ids = listOf("mdpi", "hdpi", "xhdpi", "xxhdpi")

    fun getIds(): List<String> = ids
}
