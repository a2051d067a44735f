package math

/** A 3D vector over a float triple. */
class Vector3(x: Float, y: Float, z: Float) {
    val data = floatArrayOf(x, y, z)

    constructor(v: Float) : this(v, v, v)

    constructor(xy: Vector2, z: Float) : this(xy.x, xy.y, z)

    /** [data] itself, under the names the callers use. */
    @get:JvmName("valuesValue")
    val values: FloatArray
        get() = data

    fun values(): FloatArray = data

    fun getValues(): FloatArray = data

    fun length(): Float = kotlin.math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2])

    override fun toString(): String = "(${data[0]}, ${data[1]}, ${data[2]})"
}
