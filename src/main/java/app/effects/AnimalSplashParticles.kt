/*
 * Splash particles for an animal, with a spawn rate that is inversely tied to the animal's size
 * and an emitter created later on the GL thread. The rate and size scales can be set at any time.
 * Before setUp runs they are only stored, and setUp folds them into the starting values; after
 * that they take effect at once.
 */
package app.effects

import gl.ParticleSystem
import rs.lib.mp.pixi.Renderer

class AnimalSplashParticles(animal: Animal) : ActorParticles(animal) {
    private var sizeScale = 1f
    private var rateScale = 1f
    private var baseSize = 1f
    private var baseRate = 1f
    private var isSetUp = false

    init {
        val renderer = animal.getScene().getGlRenderer()
        baseSize = 250f
        // For example, an animal size of 5 gives a base rate of 2, and setRateScale(1.5) then
        // gives a rate of 3.
        baseRate = 10f / animal.getParams().getSize().toFloat()
        // The particle system has GL resources and must be built on the GL thread. Until that
        // runs, `particles` is uninitialized and the setters below only record the scale.
        renderer.runOnGlThread {
            setUp(renderer)
        }
    }

    private fun setUp(renderer: Renderer) {
        this.particles = ParticleSystem(renderer).also {
            it.setShader(ParticleSystem.ShaderType.UPDATE, "shaders/particles/update.glsl", emptySet())
            it.setShader(ParticleSystem.ShaderType.RENDER, "shaders/particles/render.glsl", emptySet())
            it.setTexture("landscape/share/water/textures/splash.jpg", 12)
            it.setMaxCount(16)
            it.setSize(baseSize * sizeScale)
            it.setRate(baseRate * rateScale)
            it.setSpeed(1.25f)
            it.setSpread(0.3f)
            it.setBlendMode(2)
        }
        isSetUp = true
    }

    fun setRateScale(scale: Float) {
        rateScale = scale
        if (isSetUp) particles.setRate(baseRate * scale)
    }

    fun setSizeScale(scale: Float) {
        sizeScale = scale
        if (isSetUp) particles.setSize(baseSize * scale)
    }
}
