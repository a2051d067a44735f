package landscape

/**
 * A landscape's palette colours (ARGB ints): its [primary], [secondary] and [accent] colour.
 */
class ColorSet(val primary: Int, val secondary: Int, val accent: Int)

/**
 * The colours a landscape is drawn in; null [colors] keeps the art's own.
 */
class Palette {
    var colors: ColorSet? = null
        private set

    fun setColors(value: ColorSet) {
        colors = value
    }
}
