package water

import landscape.LandscapeView
import landscape.ReflectionLayer
import rs.lib.mp.pixi.Container

/**
 * The sea surface of a landscape [view]: a display layer of [width] x [height] at ([x], [y]) that
 * shows its [resource]'s animation with the effects switched on (shader, ripples, waves, depth,
 * surf, horizon), sand under it or ice over it (frozen while [ice]), mirroring its [reflectionLayer].
 */
class WaterLayer(val view: LandscapeView) : Container() {
    var reflectionLayer: ReflectionLayer? = null
        private set
    var resource: WaterResource? = null
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    var isShaderEnabled = false
        private set
    var isSand = false
        private set
    var isSurfEnabled = false
        private set
    var isHorizonEnabled = false
        private set
    var isRipplesEnabled = false
        private set
    var isWavesEnabled = false
        private set
    var isDepthEnabled = false
        private set
    private var ice = false

    init {
        name = "water"
    }

    fun isFrozen(): Boolean = ice

    fun setReflection(value: ReflectionLayer) { reflectionLayer = value }
    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
    fun setShaderEnabled(value: Boolean) { isShaderEnabled = value }
    fun setSand(value: Boolean) { isSand = value }
    fun setSurfEnabled(value: Boolean) { isSurfEnabled = value }
    fun setHorizonEnabled(value: Boolean) { isHorizonEnabled = value }
    fun setRipplesEnabled(value: Boolean) { isRipplesEnabled = value }
    fun setWavesEnabled(value: Boolean) { isWavesEnabled = value }
    fun setDepthEnabled(value: Boolean) { isDepthEnabled = value }
    fun setIce(value: Boolean) { ice = value }

    fun setResource(value: WaterResource?) {
        resource = value
    }

    override fun doDispose() {
        resource = null
        super.doDispose()
    }
}
