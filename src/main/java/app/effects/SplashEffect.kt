/*
 * Builds and starts a splash particle system on the vessel's stage renderer, giving it shaders, a
 * texture, a resolution, a count, an intensity, a spread and an emitter count. Setting scale later
 * changes the count to the base count times the scale.
 */
package app.effects

import gl.ParticleSystem
import water.Vessel

class SplashEffect(private val vessel: Vessel) : ActorParticles(vessel) {

    /**
     * This particles scale.
     */
    @get:JvmName("particleScale") @set:JvmName("particleScale")
    var scale = 1f
        set(it) {
            field = it
            // With baseCount at 100, a scale of 0.5 asks for 50 particles.
            particles.setCount(baseCount * it)
        }

    /**
     * Base particles count before scale modifier.
     */
    private var baseCount = 1f

    /**
     * Particles intensity factor. 1 is a default value.
     */
    private var intensity = 1f

    init {
        val pixi = vessel.getStage().getRenderer()

        baseCount = 100f
        intensity = 1f

        particles = ParticleSystem(pixi)
        // set shaders
        particles.setShader(ParticleSystem.ShaderStage.UPDATE,"shaders/particles/update.glsl", setOf())
        particles.setShader(ParticleSystem.ShaderStage.RENDER,"shaders/particles/render.glsl", setOf())

        particles.setTexture("landscape/share/water/textures/splash.jpg", 12)
        particles.setResolution(16)

        // The count starts at baseCount, matching the default scale of 1.
        particles.setCount(baseCount)
        particles.setIntensity(intensity)
        particles.setSpread(1.2f)
        particles.setEmitterCount(2)

        // Start is called only after every setting above has been applied.
        particles.start()
    }
}
