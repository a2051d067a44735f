package math

/**
 * A 2D vector over a float pair; the math methods change this vector and return it.
 */
class Vector2(x: Float, y: Float) {
    val values = floatArrayOf(x, y)

    constructor(v: Float) : this(v, v)
    constructor() : this(0f, 0f)

    var x: Float
        get() = values[0]
        set(value) {
            values[0] = value
        }
    var y: Float
        get() = values[1]
        set(value) {
            values[1] = value
        }

    fun mul(s: Float): Vector2 {
        values[0] *= s
        values[1] *= s
        return this
    }

    fun add(v: Vector2): Vector2 {
        values[0] += v.values[0]
        values[1] += v.values[1]
        return this
    }

    fun toFloatArray(): FloatArray = values.copyOf()

    override fun toString(): String = "(${values[0]}, ${values[1]})"
}
