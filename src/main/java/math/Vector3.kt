/*
 * Keeps x, y and z in one float array that every accessor returns as is, so a write through any
 * returned array changes the vector.
 */
package math

/** A 3D vector over a float triple. */
class Vector3(x: Float, y: Float, z: Float) {
    val data = floatArrayOf(x, y, z)

    constructor(v: Float) : this(v, v, v)

    /**
     * Makes a 3D point from a 2D one by copying its x and y at the time of the call.
     */
    constructor(xy: Vector2, z: Float) : this(xy.x, xy.y, z)

    /** [data] itself, under the names the callers use. */
    @get:JvmName("valuesValue")
    val values: FloatArray
        get() = data

    fun values(): FloatArray = data
    fun components(): FloatArray = data

    val coords: FloatArray get() = data

    fun toArray(): FloatArray = data

    var x: Float
        get() = data[0]
        set(value) { data[0] = value }
    var y: Float
        get() = data[1]
        set(value) { data[1] = value }
    var z: Float
        get() = data[2]
        set(value) { data[2] = value }

    fun getValues(): FloatArray = data

    /**
     * This is the Euclidean length: for example, (3, 4, 12) gives 13.
     */
    fun length(): Float = kotlin.math.sqrt(data[0] * data[0] + data[1] * data[1] + data[2] * data[2])

    override fun toString(): String = "(${data[0]}, ${data[1]}, ${data[2]})"
}
