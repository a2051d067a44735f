package math

/**
 * A 2D vector over a float pair; the math methods change this vector and return it.
 */
class Vector2(x: Float, y: Float) {
    val data = floatArrayOf(x, y)

    constructor(v: Float) : this(v, v)
    constructor() : this(0f, 0f)

    var x: Float
        get() = data[0]
        set(value) {
            data[0] = value
        }
    var y: Float
        get() = data[1]
        set(value) {
            data[1] = value
        }

    fun mul(s: Float): Vector2 {
        data[0] *= s
        data[1] *= s
        return this
    }

    fun add(v: Vector2): Vector2 {
        data[0] += v.data[0]
        data[1] += v.data[1]
        return this
    }

    fun toFloatArray(): FloatArray = data.copyOf()

    override fun toString(): String = "(${data[0]}, ${data[1]})"
}
