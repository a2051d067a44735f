package weather

/**
 * How far from the location the weather was observed, in km; NaN when unknown.
 */
class Distance(val value: Float) {
    val isKnown: Boolean
        get() = !value.isNaN()

    override fun toString(): String = if (isKnown) "${value}km" else "?"

    companion object {
        fun empty(): Distance = Distance(Float.NaN)
    }
}
