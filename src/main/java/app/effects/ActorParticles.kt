/*
 * Drives a particle system tied to a landscape actor as a render node. The owner feeds the clock
 * through setTime, and each render pass advances the system by the time since the previous pass,
 * then draws it with the node transform and the actor's colour transform. A subclass must assign
 * particles before the node is rendered, started, queried with isAlive or removed from the stage,
 * because each of those uses it.
 */
package app.effects

import android.opengl.GLES20
import gl.GlState
import gl.ParticleSystem
import rs.lib.mp.pixi.RenderNode
import app.core.AppContext
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class ActorParticles(private val actor: LandscapeActor) : RenderNode() {
    lateinit var particles: ParticleSystem
    private var time: Float = 0f
    private var previousTime: Float = 0f
    private var startTime: Long = 0

    init {
        startTime = AppContext.now()
    }

    override fun doInit() {

    }


    override fun doRender(transform: FloatArray) {
        // dt is the gap between the two latest times seen by a render: setTime(2.0) then
        // setTime(2.5) gives 0.5, and a second render with no new setTime gives 0.
        val dt = time - previousTime
        previousTime = time

        val glState = GlState

        glState.apply {
            val stencil = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
            val scissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)

            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            GLES20.glDisable(GLES20.GL_STENCIL_TEST);

            if (!particles.isActive()) {
                // inactive particles are not advanced in time
                particles.update(time, 0f)
            } else {
                particles.update(time, dt)
            }

            particles.setTransform(transform)
            particles.setColorTransform(actor.content.requestColorTransform())
            actor.getContext().updateColorTransform(particles.getColorTransform(), actor.getWorldZ())

            // Only the tests that were on before are switched back on, so the draw below is
            // clipped the same way as the surrounding scene while the update ran with them off.
            if (stencil) {
                GLES20.glEnable(GLES20.GL_STENCIL_TEST);
            }
            if (scissor) {
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            }
            particles.render()
        }
    }

    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    @Suppress("unused")
    fun isAlive(): Boolean {
        return particles.isAlive()
    }

    fun setTime(time: Float) {
        this.time = time
    }

    fun start() {
        particles.start()
    }
}
