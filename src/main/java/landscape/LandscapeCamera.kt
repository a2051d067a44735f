package landscape

import math.Vector2
import math.Vector3

/**
 * The perspective camera of a landscape view: a pinhole [eyeHeight] above the ground, looking
 * level along z. A world point (x, y, z) shows [getScale] (z) = [focalLength] / z view pixels per
 * world unit: x from [centerX], and its height below [eyeHeight] down from the [horizonY] line.
 * The screenToWorld* calls undo this (screenToWorldZ for a point on the ground, y = 0).
 */
class LandscapeCamera {
    var focalLength = 1f
    var eyeHeight = 1f
    var centerX = 0f
    var horizonY = 0f
    /** World units a metre: a depth divided by it is in metres. */
    var scale = 100f

    fun getScale(z: Float): Float = focalLength / z

    /**
     * Fits the camera to a view [width] pixels wide that sees [fieldOfView] degrees across, its eye
     * [eyeHeightMeters] above the ground; nothing changes while the view has no width or angle.
     */
    fun fit(width: Float, fieldOfView: Float, eyeHeightMeters: Float) {
        if (width <= 0f || fieldOfView <= 0f) return
        centerX = width / 2f
        focalLength = centerX / kotlin.math.tan(Math.toRadians(fieldOfView / 2.0)).toFloat()
        if (eyeHeightMeters > 0f) eyeHeight = eyeHeightMeters * scale
    }

    fun projectX(x: Float, z: Float): Float = centerX + x * getScale(z)

    fun projectY(y: Float, z: Float): Float = horizonY + (eyeHeight - y) * getScale(z)

    fun worldToScreen(p: Vector3): Vector2 = Vector2(projectX(p.data[0], p.data[2]), projectY(p.data[1], p.data[2]))

    fun screenToWorldZ(screenY: Float): Float = eyeHeight * focalLength / (screenY - horizonY)

    fun screenToWorldX(screenX: Float, z: Float): Float = (screenX - centerX) / getScale(z)

    fun toWorldZ(screenY: Float): Float = screenToWorldZ(screenY)

    fun toWorldX(screenX: Float, z: Float): Float = screenToWorldX(screenX, z)

    fun screenToWorldY(screenY: Float, z: Float): Float = eyeHeight - (screenY - horizonY) / getScale(z)

    /** How far the view is panned (pixels); [defaultPan] is none. */
    val defaultPan = math.Vector2(0f, 0f)
    var pan = math.Vector2(0f, 0f)
        private set

    fun setPan(value: math.Vector2) {
        pan = math.Vector2(value.x, value.y)
    }
}
