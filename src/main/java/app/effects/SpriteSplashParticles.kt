/*
 * Splash particles for any landscape actor, with the emitter built in the constructor from the
 * given renderer. particles is ready at once, so the scale setters apply straight away.
 */
package app.effects

import gl.ParticleSystem
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class SpriteSplashParticles(renderer: Renderer, sprite: LandscapeActor) : ActorParticles(sprite) {

    private var sizeScale = 1f
    private var rateScale = 1f
    private var baseSize = 1f
    private var baseRate = 1f

    init {
        this.particles = ParticleSystem(renderer).also {
            it.setShader(ParticleSystem.ShaderType.UPDATE, "shaders/particles/update.glsl", emptySet())
            it.setShader(ParticleSystem.ShaderType.RENDER, "shaders/particles/render.glsl", emptySet())
            it.setTexture("landscape/share/water/textures/splash.jpg", 12)
            it.setMaxCount(16)
            // Base size and rate are both 1, so a scale becomes the final value: setSizeScale(250)
            // gives size 250.
            it.setSize(baseSize)
            it.setRate(baseRate)
            it.setSpeed(1.25f)
            it.setSpread(0.3f)
            it.setBlendMode(2)
        }
    }

    fun setRateScale(scale: Float) {
        rateScale = scale
        particles.setRate(baseRate * scale)
    }

    fun setSizeScale(scale: Float) {
        sizeScale = scale
        particles.setSize(baseSize * scale)
    }
}
