package rs.lib.mp.ui

import rs.core.event.ObservableValue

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
            fontStyle = FontStyle(16 * value)
            onChange.dispatch(null)
        }

    var fontStyle = FontStyle(16f)
        private set

    val compactFontStyle: FontStyle
        get() = FontStyle(fontStyle.size * 0.85f)

    /** The colour scheme: property name to value. */
    var scheme: Map<String, Any> = DEFAULT_SCHEME
        set(value) {
            field = value
            onChange.dispatch(null)
        }

    /** Dispatched when the scale or the scheme changes. */
    val onChange = ObservableValue<Any?>()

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

/** A font by its size in pixels. */
data class FontStyle(val size: Float)
