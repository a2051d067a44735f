package i5

/**
 * A range of floats from [start] to [end].
 */
class FloatRange(@JvmField var start: Float, @JvmField var end: Float)
