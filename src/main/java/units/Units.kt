package units

import kotlin.math.roundToInt

/**
 * The text of a weather value of [aspect] ("temperature": °C, as the model keeps it), rounded to
 * a whole number; [withUnit] adds the unit sign.
 */
fun formatValue(aspect: String, value: Float, withUnit: Boolean): String {
    val text = value.roundToInt().toString()
    if (aspect == "temperature") {
        return text + if (withUnit) "°C" else "°"
    }
    return text
}
