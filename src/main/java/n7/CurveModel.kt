package n7

/** A point ([x], [y]) of a CurveModel. */
class CurvePoint(val x: Float, val y: Float)

/**
 * A curve through [points] (in rising x): [valueAt] interpolates linearly between them and holds
 * the end values beyond them.
 */
class CurveModel(private val points: Array<CurvePoint>) {
    /** A curve through the points ([x], [y]) of [points]. */
    constructor(points: Array<math.Vector2>) : this(Array(points.size) { CurvePoint(points[it].x, points[it].y) })

    fun valueAt(x: Float): Float {
        if (x <= points.first().x) return points.first().y
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (x <= b.x) return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
        }
        return points.last().y
    }
}
