package dd

import rs.lib.mp.pixi.MpRenderer

/**
 * A moving sheet of water drawn on [renderer]: waves of [amplitude] that take [duration] ms,
 * moving at [speed], over a [width] x [height] area at ([x], [offsetY]) with [depth]; [alpha] and
 * [intensity] shade it.
 */
class WaterMSheet(val renderer: MpRenderer) {
    var duration = 0L
    var amplitude = 0f
    var radius = 0f
        private set
    var depth = 0f
        private set
    var offsetY = 0f
        private set
    var x = 0f
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var speed = 0f
        private set
    var alpha = 1f
        private set
    var intensity = 1f
        private set

    fun setRadius(value: Float) { radius = value }
    fun setDepth(value: Float) { depth = value }
    fun setOffsetY(value: Float) { offsetY = value }
    fun setX(value: Float) { x = value }
    fun setWidth(value: Float) { width = value }
    fun setHeight(value: Float) { height = value }
    fun setSpeed(value: Float) { speed = value }
    fun setAlpha(value: Float) { alpha = value }
    fun setIntensity(value: Float) { intensity = value }

    fun copy(): WaterMSheet = WaterMSheet(renderer).also {
        it.duration = duration
        it.amplitude = amplitude
        it.radius = radius
        it.depth = depth
        it.offsetY = offsetY
        it.x = x
        it.width = width
        it.height = height
        it.speed = speed
        it.alpha = alpha
        it.intensity = intensity
    }
}
