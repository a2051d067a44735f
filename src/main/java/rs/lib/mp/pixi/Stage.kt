package rs.lib.mp.pixi

import stage.ContentManager
import stage.StageResourceManager

/**
 * The root of a renderer's display tree. Motion events enter here: each goes to the topmost
 * interactive object under it (a move or an up to the one its press went to) and then up through
 * its parents until one consumes it. Its x/y stay the stage's.
 */
class Stage(@get:JvmName("rendererValue") val renderer: MpRenderer) : Container() {
    fun getRenderer(): MpRenderer = renderer

    /** Density, fonts and colour scheme of the UI drawn on this stage. */
    @get:JvmName("uiManagerValue")
    val uiManager = rs.lib.mp.ui.UiManager()

    fun getUiManager(): rs.lib.mp.ui.UiManager = uiManager

    val ticker: Ticker get() = renderer.ticker

    /** The stage's UI measures (scale) and theme: its [uiManager]. */
    val metrics: rs.lib.mp.ui.UiManager
        get() = uiManager

    /**
     * The colour the surface is cleared to (RGB), 0 for none.
     */
    var backgroundColor = 0

    /** The surface size in pixels, set when the surface changes. */
    @get:JvmName("widthValue")
    var width = 0f

    @get:JvmName("heightValue")
    var height = 0f

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    val isPortrait: Boolean
        get() = height > width
    var uiAtlas: UiAtlas? = null
    val resourceManager = StageResourceManager()
    val contentManager = ContentManager(this)
    val content: ContentManager
        get() = contentManager
    private var pressed: DisplayObject? = null
    private var pressX = 0f
    private var pressY = 0f

    init {
        setStageRecursive(this)
        instance = this
    }

    fun dispatchMotion(e: MotionEvent) {
        val under = hitTest(e.stageX, e.stageY)
        // A press's moves and its up go to the object pressed (as a finger's to the view it went down on), so a drag keeps it.
        val target = if (e.isDown()) under else pressed ?: under
        if (e.isDown()) {
            pressed = under
            pressX = e.stageX
            pressY = e.stageY
        } else if (e.isUp()) {
            val dx = e.stageX - pressX
            val dy = e.stageY - pressY
            e.isTapFlag = under != null && under === pressed && dx * dx + dy * dy <= TAP_SLOP * TAP_SLOP
            pressed = null
        }
        var o: DisplayObject? = target
        while (o != null && !e.consumed) {
            o.onMotion.dispatch(e)
            o = o.parent
        }
    }

    companion object {
        private const val TAP_SLOP = 20f

        /** The stage made last: the shown window's. */
        lateinit var instance: Stage
            private set
    }
}
