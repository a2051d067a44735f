package rs.lib.mp.ui

import fonts.FontManager
import rs.core.event.ObservableValue
import text.TextStyle

/**
 * The UI settings of a stage: the dpi scale, the font styles and the colour scheme whose
 * properties ("color", "alpha", "backgroundColor", "backgroundAlpha"...) the widgets read by key.
 */
class UiManager {
    /** Pixels per dp. */
    var dpiScale = 1f
        set(value) {
            if (field == value) return
            field = value
            fontStyle = TextStyle(FontManager.defaultFont(), (16 * value).toInt())
            onChange.dispatch(null)
        }

    var fontStyle = TextStyle(FontManager.defaultFont(), 16)
        private set

    val compactFontStyle: TextStyle
        get() = TextStyle(fontStyle.font, (fontStyle.size * 0.85f).toInt())

    /** [dpiScale] under the names the callers use. */
    val densityScale: Float
        get() = dpiScale

    fun getScaleFactor(): Float = dpiScale

    val scale: Float
        get() = dpiScale

    /** The fonts: the default style is [fontStyle]. */
    val fontManager: UiManager
        get() = this

    val defaultFontStyle: TextStyle
        get() = fontStyle

    /** The font styles: the title style is [fontStyle], the subtitle style [compactFontStyle]. */
    fun getFontStyles(): UiManager = this

    fun getTitleStyle(): TextStyle = fontStyle

    fun getSubtitleStyle(): TextStyle = compactFontStyle

    /** The colour scheme: property name to value. */
    var scheme: Map<String, Any> = DEFAULT_SCHEME
        set(value) {
            field = value
            onChange.dispatch(null)
        }

    /** Dispatched when the scale or the scheme changes. */
    @get:JvmName("onChangeValue")
    val onChange = ObservableValue<Any?>()

    fun getOnChange(): ObservableValue<Any?> = onChange

    /** The colour scheme as a theme (its text colour). */
    val theme: UiManager?
        get() = this

    val textColor: Int
        get() = getColor("color")

    fun getProperty(name: String): Any? = scheme[name]

    fun getColor(key: String): Int = getProperty(key) as? Int ?: 0xFFFFFF

    fun getAlpha(key: String): Float = getProperty(key) as? Float ?: 1f

    companion object {
        val DEFAULT_SCHEME: Map<String, Any> = mapOf(
            "color" to 0xFFFFFF,
            "alpha" to 1f,
            "backgroundColor" to 0x000000,
            "backgroundAlpha" to 0.3f
        )
    }
}
