package landscape

import rs.core.task.Task2
import rs.lib.mp.pixi.Container

/**
 * A piece of a landscape: a tree of parts under the view's root part. When the view joins the
 * stage each part is attached (doAttach, its children, then doAfterAttach) and puts its display
 * objects into its [container]: the one it was given, else its parent's, else the view.
 * [distance] is how far away the part stands, [lightDistance] the distance its light is computed
 * for.
 */
open class LandscapePart @JvmOverloads constructor(val name: String? = null, private var layerName: String? = null) {
    var parent: LandscapePart? = null
        private set
    val children: MutableList<LandscapePart> = ArrayList()
    private var ownContainer: Container? = null
    private var landscapeRef: LandscapeContent? = null
    var distance = Float.NaN
        private set
    var depth = Float.NaN
        private set
    var lightDistance = Float.NaN
        private set
    var isInteractive = false
        private set
    var isAttached = false
        private set
    var isDisposed = false
        private set

    /** The y of the land line in the part's container; NaN where the landscape has none. */
    var landY = Float.NaN

    /** Pixels per landscape vector unit (the unit manifests give heights in). */
    var vectorScale = 1f

    /**
     * The layer that fades out while the HUD shows a message over the landscape; a landscape puts
     * its busy art in it. Empty unless the landscape fills it.
     */
    val fadingPart: LandscapePart by lazy { LandscapePart("fading").also { it.setContainer(Container()) } }

    /** Tweens the alpha of the part's container. */
    val alphaTween: tween.Tween by lazy { tween.Tween(container, "alpha") }

    @get:JvmName("landscapeValue")
    val landscape: LandscapeContent
        get() = checkNotNull(landscapeRef ?: parent?.landscape) { "Part $name is not in a landscape" }

    fun getLandscape(): LandscapeContent = landscape

    val view: LandscapeView get() = landscape.view

    /** The landscape's context: its model of the moment, the weather and the egg hunt. */
    fun getModel(): yo.lib.mp.gl.landscape.context.LandscapeContext = landscape.context

    /** The view the part's actors live in. */
    fun getActorContext(): LandscapeView = view

    @get:JvmName("containerValue")
    val container: Container
        get() = resolveContainer()

    fun getContainer(): Container = container

    /** The stage of the part's container. */
    @get:JvmName("stageValue")
    val stage: rs.lib.mp.pixi.Stage?
        get() = container.stage

    fun getStage(): rs.lib.mp.pixi.Stage = checkNotNull(stage) { "Part $name is not on the stage" }

    /** The screen the part is shown on: the stage, in global coordinates. */
    fun getViewport(): rs.lib.mp.pixi.Stage = getStage()

    /** Whether the part's landscape plays. */
    fun isPlay(): Boolean = landscape.isPlay

    /** The container the part's display objects go in; a part with its own one overrides this. */
    protected open fun resolveContainer(): Container = ownContainer ?: parent?.container ?: view

    fun setContainer(value: Container?) {
        ownContainer = value
    }

    fun setLayerName(value: String?) {
        layerName = value
    }

    fun getLayerName(): String? = layerName

    fun setDistance(value: Float) {
        distance = value
    }

    fun setDepth(value: Float) {
        depth = value
    }

    fun setLightDistance(value: Float) {
        lightDistance = value
    }

    fun setInteractive(value: Boolean) {
        isInteractive = value
    }

    fun add(part: LandscapePart) {
        check(part.parent == null) { "Part ${part.name} has a parent already" }
        children.add(part)
        part.parent = this
        if (isAttached) part.attach()
    }

    fun addChild(part: LandscapePart) = add(part)

    fun remove(part: LandscapePart) {
        if (!children.remove(part)) return
        if (part.isAttached) part.detach()
        part.parent = null
    }

    /**
     * Makes this the root part of [landscape].
     */
    internal fun setLandscape(landscape: LandscapeContent) {
        landscapeRef = landscape
    }

    internal fun attach() {
        view.renderer.thread.checkThread()
        isAttached = true
        doAttach()
        for (child in children.toList()) child.attach()
        doAfterAttach()
    }

    internal fun detach() {
        for (child in children.toList()) child.detach()
        doDetach()
        isAttached = false
    }

    fun dispose() {
        if (isDisposed) return
        if (isAttached) detach()
        for (child in children.toList()) child.dispose()
        doDispose()
        isDisposed = true
    }

    /** Called when the landscape starts its life, once it has loaded. */
    open fun onStart() {
    }

    /** Calls [block] on this part and on each part under it (the landscape's start, its play change). */
    internal fun forEachPart(block: (LandscapePart) -> Unit) {
        block(this)
        for (child in children.toList()) child.forEachPart(block)
    }

    open fun setPhysicsPaused(value: Boolean) {
    }

    /** Runs the scripted scene [actionId]; false when neither the part nor its children have one by that id. */
    open fun runScriptAction(actionId: String?): Boolean = children.any { it.runScriptAction(actionId) }

    /** The started task that loads this part's Spine objects, or null when it has none. */
    open fun createSpineLoaders(): Task2? = null

    protected open fun doAttach() {
    }

    protected open fun doAfterAttach() {
    }

    protected open fun doDetach() {
    }

    protected open fun doDispose() {
    }
}
