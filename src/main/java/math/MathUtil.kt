package math

object MathUtil {
    /** [value] held to [min]..[max]. */
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /**
     * Hermite step of [x] between [edge0] and [edge1]: 0 at edge0, 1 at edge1, eased between.
     * The edges may be given in falling order.
     */
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /**
     * Where [x] lies from [from] (0) to [to] (1), held to 0..1: a ramp that may also fall.
     */
    fun normalize(x: Float, from: Float, to: Float): Float = ((x - from) / (to - from)).coerceIn(0f, 1f)

    /** The same ramp, under the dog's name for it. */
    fun linearStep(x: Float, from: Float, to: Float): Float = normalize(x, from, to)

    /** The same ramp, falling from 1 at [to] to 0 at [from] when [from] is the later (the fishing's fade). */
    fun fallOff(x: Float, from: Float, to: Float): Float = normalize(x, from, to)

    /** The same ramp with [x] last: 0 at [from], 1 at [to]. */
    fun progress(from: Float, to: Float, x: Float): Float = normalize(x, from, to)

    /** A hump over [start]..[end]: 0 outside, rising to 1 half way and back to 0 at [end]. */
    fun pulse(start: Float, end: Float, x: Float): Float =
        if (x <= start || x >= end) 0f else kotlin.math.sin(kotlin.math.PI.toFloat() * (x - start) / (end - start))

    /**
     * [current] eased towards [target] over [dt] seconds at [rate] per second: the gap shrinks to
     * e^-(rate dt).
     */
    fun damp(current: Float, target: Float, rate: Float, dt: Float): Float =
        target + (current - target) * kotlin.math.exp(-rate * dt)

    /** The angle [t] of the way from [from] to [to] (radians), turning the shorter way round. */
    fun lerpAngle(from: Float, to: Float, t: Float): Float {
        val twoPi = (2 * Math.PI).toFloat()
        var d = (to - from) % twoPi
        if (d > Math.PI) d -= twoPi else if (d < -Math.PI) d += twoPi
        return from + d * t
    }

    /** [value] decayed over [dt] seconds at [rate] per second (damped towards 0). */
    fun exp(value: Float, dt: Float, rate: Float): Float = damp(value, 0f, rate, dt)

    /** A uniformly random value from [min] to [max]. */
    fun randomBetween(min: Float, max: Float): Float = min + kotlin.random.Random.nextFloat() * (max - min)

    fun randomFloat(min: Float, max: Float): Float = randomBetween(min, max)

    fun randomRange(min: Float, max: Float): Float = randomBetween(min, max)

    /** A point drawn at random between [min] and [max]. */
    fun lerp(min: Float, max: Float): Float = randomBetween(min, max)

    /** A number in [range], from its start to its end. */
    fun randomIn(range: i5.FloatRange): Float = randomBetween(range.start, range.end)

    fun <T> pick(items: Array<T>): T = items[kotlin.random.Random.nextInt(items.size)]

    /** A uniformly random value from [min] to [max]. */
    fun randomLong(min: Long, max: Long): Long = min + (kotlin.random.Random.nextDouble() * (max - min)).toLong()

    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float =
        kotlin.math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))
}
