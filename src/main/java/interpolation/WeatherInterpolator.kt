package interpolation

import weather.Weather

/**
 * Blends a temperature toward the next one: setValue, then interpolate(next, t) with t in 0..1.
 */
class WeatherInterpolator {
    private var value = Float.NaN

    fun setValue(value: Float) {
        this.value = value
    }

    fun interpolate(next: Weather.Temperature, t: Float) {
        if (value.isNaN() || next.value.isNaN()) return
        value += (next.value - value) * t
    }

    fun getValue(): Float = value
}
