package landscape.ui

import app.control.Control
import assets.UiAssets
import rs.lib.mp.pixi.Sprite
import yo.lib.mp.gl.landscape.context.LandscapeContext
import kotlin.random.Random

/**
 * Particles of one atlas symbol ([symbolId]) that rise through the effect's box over [duration]
 * ms once it is on the stage, each at a random x and scale, fading out as they go; the effect
 * then removes itself.
 */
class ParticleEffect(val context: LandscapeContext) : Control() {
    var symbolId = ""
        private set
    var particleScale = 1f
        private set
    private var maxParticleScale = 1f
    private var particleAlpha = 1f
    private var durationMs = 0L
    private var particleCount = 0
    private var elapsedMs = 0L
    private val particles = ArrayList<Sprite>()
    private val tick: () -> Unit = { onTick() }

    fun setSymbolId(value: String) {
        symbolId = value
    }

    fun setParticleScale(value: Float) {
        particleScale = value
    }

    fun setMaxParticleScale(value: Float) {
        maxParticleScale = value
    }

    fun setParticleAlpha(value: Float) {
        particleAlpha = value
    }

    fun setDuration(ms: Long) {
        durationMs = ms
    }

    fun setParticleCount(value: Int) {
        particleCount = value
    }

    override fun doStageAdded() {
        super.doStageAdded()
        for (i in 0 until particleCount) {
            val p = UiAssets.instance.uiAtlas.createSprite(symbolId)
            p.scale = particleScale + Random.nextFloat() * (maxParticleScale - particleScale)
            p.x = Random.nextFloat() * width
            p.y = height
            p.alpha = particleAlpha
            particles.add(p)
            addChild(p)
        }
        threadController.ticker.onTick.add(tick)
    }

    override fun doStageRemoved() {
        threadController.ticker.onTick.remove(tick)
        super.doStageRemoved()
    }

    private fun onTick() {
        elapsedMs += threadController.ticker.deltaMs
        val t = if (durationMs > 0) (elapsedMs.toFloat() / durationMs).coerceAtMost(1f) else 1f
        for ((i, p) in particles.withIndex()) {
            // Each particle starts a little later than the one before it.
            val own = ((t * particleCount - i * 0.5f) / (particleCount * 0.5f + 0.5f)).coerceIn(0f, 1f)
            p.y = height * (1f - own)
            p.alpha = particleAlpha * (1f - own)
        }
        if (t >= 1f) {
            threadController.ticker.onTick.remove(tick)
            dispose()
        }
    }
}
