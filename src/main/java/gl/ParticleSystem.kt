package gl

import rs.lib.mp.pixi.ColorTransform
import rs.lib.mp.pixi.MpRenderer

/**
 * Particles sprayed from emitters on [renderer]'s thread: start() lets the emitters spray
 * [rate] particles a second each (times the intensity) until [maxCount] have left them; each
 * particle lives one second (over [speed]). update(time, dt) advances them; render() hands them to
 * the GL surface with their transform and colour. The system is alive while it emits or a particle
 * lives.
 */
class ParticleSystem(val renderer: MpRenderer) {
    enum class ShaderType { UPDATE, RENDER }

    /** The shader stages under the name some callers use. */
    object ShaderStage {
        val UPDATE = ShaderType.UPDATE
        val RENDER = ShaderType.RENDER
    }

    private class Particle(var age: Float, val angle: Float)

    private val shaders = HashMap<ShaderType, String>()
    private var texturePath: String? = null
    private var frameCount = 1
    private var maxCount = 0
    private var size = 1f
    private var rate = 1f
    private var speed = 1f
    private var spread = 0f
    private var blendMode = 0
    private var intensity = 1f
    private var emitterCount = 1
    private var transform = FloatArray(6)
    private var colorTransform = ColorTransform()
    private val particles = ArrayList<Particle>()
    private var emitted = 0
    private var toEmit = 0f
    private var active = false

    fun setShader(type: ShaderType, path: String, defines: Set<String>) {
        shaders[type] = path
    }

    fun setTexture(path: String, frames: Int) {
        texturePath = path
        frameCount = frames
    }

    fun setMaxCount(value: Int) {
        maxCount = value
    }

    /** The particle count the emitters spray; a square texture of [value] x [value] holds them at most. */
    fun setResolution(value: Int) {
        maxCount = maxCount.coerceAtMost(value * value).takeIf { it > 0 } ?: (value * value)
    }

    fun setCount(value: Float) {
        maxCount = value.toInt()
    }

    fun setSize(value: Float) {
        size = value
    }

    fun setRate(value: Float) {
        rate = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setSpread(value: Float) {
        spread = value
    }

    fun setBlendMode(value: Int) {
        blendMode = value
    }

    fun setIntensity(value: Float) {
        intensity = value
    }

    fun setEmitterCount(value: Int) {
        emitterCount = value
    }

    fun setTransform(value: FloatArray) {
        transform = value
    }

    fun setColorTransform(value: ColorTransform) {
        colorTransform = value
    }

    fun getColorTransform(): ColorTransform = colorTransform

    fun start() {
        particles.clear()
        emitted = 0
        toEmit = 0f
        active = true
    }

    fun isActive(): Boolean = active

    fun isAlive(): Boolean = active || particles.isNotEmpty()

    /** The particles living now. */
    fun getCount(): Int = particles.size

    /** Advances the particles by [dt] seconds to [time]. */
    fun update(time: Float, dt: Float) {
        val life = 1f / speed
        particles.forEach { it.age += dt }
        particles.removeAll { it.age >= life }
        if (!active) return
        toEmit += rate * intensity * emitterCount * dt
        while (toEmit >= 1f && emitted < maxCount) {
            toEmit -= 1f
            emitted++
            particles.add(Particle(0f, (Math.random().toFloat() - 0.5f) * spread))
        }
        if (emitted >= maxCount) active = false
    }

    /** The GL surface stand-in draws nothing. */
    fun render() {
    }

    fun dispose() {
        particles.clear()
        active = false
    }
}
