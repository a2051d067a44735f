package rs.lib.mp.pixi

/**
 * A display object that draws itself: the renderer calls [doRender] with its world transform
 * when it draws the frame. [doInit] runs when it first reaches a stage.
 */
abstract class CustomDisplayObject : DisplayObject() {
    private var initialized = false

    /** The 3x2 affine transform from this object to the stage, as the renderer last drew it. */
    val worldTransform = floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)

    /** The clip rectangle in stage space, or null when nothing clips it. */
    var worldClipRect: Rectangle? = null

    abstract fun doRender(transform: FloatArray)

    protected abstract fun doInit()

    override fun doStageAdded() {
        super.doStageAdded()
        if (!initialized) {
            initialized = true
            doInit()
        }
    }
}
