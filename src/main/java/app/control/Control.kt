package app.control

import rs.core.event.Event
import rs.core.event.ObservableValue
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/**
 * A sized UI element of the display tree. A size that is not set is measured by [doLayout]; an
 * invalidated control lays itself out once on its thread (or at once through [validate]), and
 * [onResize] reports a changed size.
 */
open class Control : Container() {
    val onResize = ObservableValue<Event>()

    private var explicitWidth = Float.NaN
    private var explicitHeight = Float.NaN
    private var measuredWidth = 0f
    private var measuredHeight = 0f
    private var validationPending = false

    var isInvalid = true
        private set

    /** Whether what lies outside the control's size is hidden. */
    var isClipping = false
        private set

    fun setClipping(value: Boolean) {
        isClipping = value
    }

    var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /** Enabled here and in every control above. */
    val isWorldEnabled: Boolean
        get() {
            var o: DisplayObject? = this
            while (o != null) {
                if (o is Control && !o.isEnabled) return false
                o = o.parent
            }
            return true
        }

    @get:JvmName("widthValue") @set:JvmName("widthValue")
    var width: Float
        get() = if (explicitWidth.isNaN()) measuredWidth else explicitWidth
        set(value) {
            if (explicitWidth == value) return
            val old = width
            explicitWidth = value
            sizeChanged(old, height)
        }

    @get:JvmName("heightValue") @set:JvmName("heightValue")
    var height: Float
        get() = if (explicitHeight.isNaN()) measuredHeight else explicitHeight
        set(value) {
            if (explicitHeight == value) return
            val old = height
            explicitHeight = value
            sizeChanged(width, old)
        }

    fun getWidth(): Float = width

    fun setWidth(value: Float) {
        width = value
    }

    fun getHeight(): Float = height

    fun setHeight(value: Float) {
        height = value
    }

    fun setSize(w: Float, h: Float) {
        width = w
        height = h
    }

    /** Sets the size that [doLayout] measured; a set width or height wins over it. */
    protected fun setMeasuredSize(w: Float, h: Float) {
        val oldW = width
        val oldH = height
        measuredWidth = w
        measuredHeight = h
        if (oldW != width || oldH != height) {
            updateSize()
            onResize.dispatch(Event("resize"))
            (parent as? Control)?.invalidate()
        }
    }

    private fun sizeChanged(oldW: Float, oldH: Float) {
        if (oldW == width && oldH == height) return
        updateSize()
        invalidate()
        onResize.dispatch(Event("resize"))
    }

    fun invalidate() {
        isInvalid = true
        if (validationPending || stage == null) return
        validationPending = true
        threadController.post {
            validationPending = false
            if (!isDisposed) validate()
        }
    }

    fun invalidateLayout() = invalidate()

    fun validate() {
        if (!isInvalid) return
        isInvalid = false
        doLayout()
    }

    /** Lays out now, invalid or not. */
    fun relayout() {
        isInvalid = true
        validate()
    }

    open fun getDebugName(): String = name ?: javaClass.simpleName

    /** Places the children and measures the control. */
    protected open fun doLayout() {
    }

    /** Fits the parts to a new size. */
    protected open fun updateSize() {
    }

    protected open fun doAfterChildrenAdded() {
    }

    protected open fun doBeforeChildrenDispose() {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        doAfterChildrenAdded()
        if (isInvalid) {
            isInvalid = false
            invalidate()
        }
    }

    override fun hitTest(localX: Float, localY: Float): DisplayObject? {
        if (!visible) return null
        val hit = super.hitTest(localX, localY)
        if (hit != null) return hit
        if (!isInteractive) return null
        return if (localX >= 0 && localY >= 0 && localX < width && localY < height) this else null
    }

    override fun doDispose() {
        doBeforeChildrenDispose()
        super.doDispose()
    }
}
