package math

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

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

    fun scale(s: Float): Vector2 = mul(s)

    /** Turns this vector by [degrees] (counter-clockwise), in place. */
    fun rotate(degrees: Float): Vector2 {
        val rad = Math.toRadians(degrees.toDouble())
        val c = kotlin.math.cos(rad).toFloat()
        val s = kotlin.math.sin(rad).toFloat()
        val x = data[0]
        data[0] = x * c - data[1] * s
        data[1] = x * s + data[1] * c
        return this
    }

    fun add(v: Vector2): Vector2 {
        data[0] += v.data[0]
        data[1] += v.data[1]
        return this
    }

    fun sub(v: Vector2): Vector2 {
        data[0] -= v.data[0]
        data[1] -= v.data[1]
        return this
    }

    /** Multiplies each coordinate by the same one of [v]. */
    fun mul(v: Vector2): Vector2 {
        data[0] *= v.data[0]
        data[1] *= v.data[1]
        return this
    }

    operator fun plus(v: Vector2): Vector2 = Vector2(data[0] + v.data[0], data[1] + v.data[1])

    operator fun minus(v: Vector2): Vector2 = Vector2(data[0] - v.data[0], data[1] - v.data[1])

    operator fun times(s: Float): Vector2 = Vector2(data[0] * s, data[1] * s)

    operator fun div(s: Float): Vector2 = Vector2(data[0] / s, data[1] / s)

    fun set(v: Vector2) {
        data[0] = v.data[0]
        data[1] = v.data[1]
    }

    fun copy(): Vector2 = Vector2(data[0], data[1])

    /** The point [dy] further in y (in depth, for a ground position). */
    fun withOffset(dy: Float): Vector2 = Vector2(data[0], data[1] + dy)

    /** A copy of this vector times [s]. */
    fun scaled(s: Float): Vector2 = times(s)

    /** The step from this point [t] of the way to [v], as a new vector (the digging's side offset). */
    fun lerp(v: Vector2, t: Float = 0.5f): Vector2 = (v - this).times(t)

    /** This point moved by [offset], as a new vector (where a walk to this node with that offset ends). */
    fun project(offset: Vector2): Vector2 = this + offset

    fun length(): Float = sqrt(data[0] * data[0] + data[1] * data[1])

    /** Makes this a unit vector; the zero vector stays zero. */
    fun normalize(): Vector2 {
        val len = length()
        if (len != 0f) mul(1f / len)
        return this
    }

    /** A unit vector in this direction; the zero vector stays zero. */
    fun normalized(): Vector2 {
        val len = length()
        return if (len == 0f) Vector2(0f) else div(len)
    }

    /** A copy no longer than [max]. */
    fun limit(max: Float): Vector2 {
        val len = length()
        return if (len > max) times(max / len) else Vector2(data[0], data[1])
    }

    fun toFloatArray(): FloatArray = data.copyOf()

    /** [data] itself, under the names the callers use. */
    val values: FloatArray
        get() = data

    fun values(): FloatArray = data

    fun coords(): FloatArray = data

    @get:JvmName("coordsValue") val coords: FloatArray get() = data

    fun getCoords(): FloatArray = data

    fun toArray(): FloatArray = data

    override fun toString(): String = "(${data[0]}, ${data[1]})"

    companion object {
        /** A point spread evenly over the disc of [radius] around the origin. */
        fun random(radius: Float): Vector2 {
            val r = radius * sqrt(Random.nextFloat())
            val a = Random.nextFloat() * 2f * PI.toFloat()
            return Vector2(r * cos(a), r * sin(a))
        }
    }
}
