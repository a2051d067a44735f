package range

/** A range of floats from [min] to [max]. */
class FloatRange(val min: Float, val max: Float)
