package landscape

import h7.Layout
import rs.lib.mp.pixi.Container
import sky.Sky
import rs.lib.mp.pixi.MpRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContext

/**
 * The display of a landscape: a container on the renderer's stage that holds its parts' display
 * objects and its actors. The parts under [rootPart] are attached while the view is on the stage.
 */
open class LandscapeView(@get:JvmName("landscapeValue") val landscape: LandscapeContent) : Container() {
    fun getLandscape(): LandscapeContent = landscape

    fun getContext(): LandscapeContext = context
    fun context(): LandscapeContext = context

    /** The landscape shown (a village: HomeLandscape). */
    fun getContent(): LandscapeContent = landscape

    val updates: LandscapeContent.Updates get() = landscape.updates

    /** The world the village lives in: its weather, season, time and light. */
    fun getVillage(): LandscapeContext = context

    /** The landscape is shown for the user to pick it (the preview's Select and Cancel). */
    var selectEnabled = false

    /** A photo view's content size in pixels and the photo's scale in it (1 for other views). */
    var contentWidth = 0f
    var contentHeight = 0f
    var photoScale = 1f

    /** The view fits the viewport's width (else its [transform] places it). */
    @get:JvmName("toFitViewportWidthValue") @set:JvmName("toFitViewportWidthValue")
    var isToFitViewportWidth = true

    fun isToFitViewportWidth(): Boolean = isToFitViewportWidth

    fun setToFitViewportWidth(value: Boolean) {
        isToFitViewportWidth = value
    }

    /** The content size, [contentWidth] x [contentHeight]. */
    fun getLandscapeWidth(): Float = contentWidth

    fun getLandscapeHeight(): Float = contentHeight
    var transform: yo.lib.mp.model.landscape.LandscapeTransform? = null
        private set

    /**
     * Places the view by [value]: its scale and its pan (the top left corner on the screen).
     */
    fun setTransform(value: yo.lib.mp.model.landscape.LandscapeTransform) {
        transform = value
        scale = value.scale
        x = value.pan.x
        y = value.pan.y
    }

    @get:JvmName("rendererValue")
    val renderer: MpRenderer get() = landscape.renderer

    /** What the view's textures load on (its renderer). */
    val resourceRoot: MpRenderer get() = renderer

    /** The wind in the view's plane: the landscape's along x, none up or down. */
    val wind: math.Vector2 get() = math.Vector2(context.windSpeed, 0f)

    fun getRenderer(): MpRenderer = renderer

    fun getGlRenderer(): MpRenderer = renderer

    /** Shades [ct] for a thing [worldZ] away (in pixels). */
    fun updateColorTransform(ct: rs.lib.mp.pixi.ColorTransform, worldZ: Float) {
        context.computeColorTransform(ct, worldZ / projection.pixelsPerMeter)
    }
    /** The camera projects the actors of this view. */
    fun hasProjector(): Boolean = true

    fun projector(): LandscapeCamera = camera

    /** Whether its world is dark (the context's light). */
    fun isDark(): Boolean = context.isDark()

    @get:JvmName("contextValue")
    val context: LandscapeContext get() = landscape.context

    /** The view's location becomes [locationId] (selected later, on the main thread). */
    fun selectLocation(locationId: String) = context.locationController.selectLocationSilently(locationId)
    val lightModel: LightModel get() = LightModel(context)

    fun getLight(): LightModel = lightModel
    val projection = Projection()
    val rootPart = LandscapePart("root").also { it.setLandscape(landscape) }
    @get:JvmName("cameraValue")
    val camera = LandscapeCamera()
    val sky = Sky()

    /** The perspective: the camera's field of view in degrees and its height above the land. */
    var fieldOfView = 0f
        private set
    var eyeHeight = 0f
        private set
    var depthFactor = 1f
        private set
    /** How far away the land's near edge stands. */
    var landDistance = 0f
        private set
    var layout: Layout? = null
        private set

    /** The width of the scene in view units, set by the host when the surface is sized. */
    var sceneWidth = 0f
    var sceneHeight = 0f

    fun setPerspective(fieldOfView: Float, eyeHeight: Float) {
        this.fieldOfView = fieldOfView
        this.eyeHeight = eyeHeight
    }

    /** The scale of the landscape's content (its art is drawn for this scale). */
    fun setContentScale(value: Float) {
        scale = value
    }

    fun setDepthFactor(value: Float) {
        depthFactor = value
    }

    fun setLandDistance(value: Float) {
        landDistance = value
    }

    /** The scene point shown at the view's top left, and the view's zoom. */
    var originX = 0f
        private set
    var originY = 0f
        private set
    var zoom = 1f
        private set

    fun setOrigin(x: Float, y: Float) {
        originX = x
        originY = y
    }

    fun setZoom(value: Float) {
        zoom = value
    }

    fun setLayout(value: Layout) {
        layout = value
    }

    /** The camera of the view's own space: its content is drawn at [scale], so it sees width / scale across. */
    fun getCamera(): LandscapeCamera = camera.also { it.fit(width / scale, fieldOfView, eyeHeight) }

    /** The thread the landscape runs on. */
    val mainThread: rs.core.thread.ThreadController get() = landscape.threadController

    /** The view fills its stage: the surface's width, 0 off the stage. */
    @get:JvmName("widthValue")
    val width: Float get() = stage?.width ?: 0f

    fun getWidth(): Float = width

    /** The view's rectangle on its stage: [min] its top left corner, [max] its bottom right. */
    class Bounds(val min: math.Vector2, val max: math.Vector2)

    val bounds: Bounds get() = Bounds(math.Vector2(0f, 0f), math.Vector2(width, stage?.height ?: 0f))

    fun getViewWidth(): Float = width

    /** The display root of the view's content. */
    fun getRoot(): Container = this

    class Projection {
        var pixelsPerMeter = 100f
    }

    override fun doStageAdded() {
        rootPart.attach()
    }

    override fun doStageRemoved() {
        rootPart.detach()
    }

    override fun doDispose() {
        rootPart.dispose()
        super.doDispose()
    }

    internal fun onPlayChange(play: Boolean) {
        forEachActor(this) { it.onPlayChange(play) }
        rootPart.forEachPart { it.setPhysicsPaused(!play) }
    }

    private fun forEachActor(c: Container, block: (LandscapeActor) -> Unit) {
        for (child in c.children.toList()) {
            if (child is LandscapeActor) block(child)
            if (child is Container) forEachActor(child, block)
        }
    }
}
