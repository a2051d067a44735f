package rs.lib.mp.pixi

import rs.core.event.ObservableValue

/**
 * A node of the display tree: position and scale in its parent's space, colour, a hit area and the
 * motion events that reach it. Stage membership is announced through doStageAdded/doStageRemoved.
 */
open class DisplayObject {
    var name: String? = null
        set(value) {
            field = value
            nameHash = if (value == null) 0 else text.util.CacheBuster.jenkinsHash(value)
        }
    var nameHash = 0
        private set
    var parent: Container? = null
        internal set
    var stage: Stage? = null
        private set
    var x = 0f
    var y = 0f
    /** The local point (y) that [y] places; 0 is the object's top. */
    var pivotY = 0f
    /** The local point (x) that [x] places; 0 is the object's left. */
    var pivotX = 0f
    var scaleX = 1f
    var scaleY = 1f
    var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }
    var alpha = 1f
    var visible = true
    var isInteractive = false
        set(value) {
            if (field == value) return
            field = value
            doSetInteractive(value)
        }
    var hitRect: Rectangle? = null
    var isDisposed = false
        private set

    /**
     * The colour transform requested by requestColorTransform, or null while none is in use.
     */
    private var requestedColorTransform: ColorTransform? = null

    val onMotion = ObservableValue<MotionEvent>()

    val isAttached: Boolean
        get() = stage != null

    /** The thread this object lives on: its stage's renderer thread, else the calling thread's. */
    val threadController: rs.core.thread.ThreadController
        get() = stage?.renderer?.thread ?: app.core.AppContext.threadController

    fun requireStage(): Stage = checkNotNull(stage) { "stage is null" }

    protected open fun doSetInteractive(value: Boolean) {
    }

    fun requireParent(): Container = checkNotNull(parent) { "$name has no parent" }

    fun requestColorTransform(): ColorTransform =
        requestedColorTransform ?: ColorTransform().also { requestedColorTransform = it }

    /**
     * Marks the requested colour transform as changed; drawing picks it up on the next frame.
     */
    open fun applyColorTransform() {
    }

    fun localToGlobal(p: math.Vector2): math.Vector2 {
        var o: DisplayObject? = this
        while (o != null) {
            p.x = p.x * o.scaleX + o.x
            p.y = p.y * o.scaleY + o.y
            o = o.parent
        }
        return p
    }

    fun globalToLocal(p: math.Vector2): math.Vector2 {
        val chain = ArrayList<DisplayObject>()
        var o: DisplayObject? = this
        while (o != null) {
            chain.add(o)
            o = o.parent
        }
        for (i in chain.indices.reversed()) {
            val d = chain[i]
            p.x = (p.x - d.x) / d.scaleX
            p.y = (p.y - d.y) / d.scaleY
        }
        return p
    }

    /**
     * The topmost interactive object under the local point, or null.
     */
    open fun hitTest(localX: Float, localY: Float): DisplayObject? {
        if (!visible || !isInteractive) return null
        return if (hitRect?.contains(localX, localY) == true) this else null
    }

    internal fun setStageRecursive(value: Stage?) {
        if (stage === value) return
        val old = stage
        // A removal is announced while the stage is still known (doStageRemoved may read it).
        if (value != null) stage = value
        if (this is Container) {
            for (child in children) child.setStageRecursive(value)
        }
        if (value != null) doStageAdded() else if (old != null) doStageRemoved()
        stage = value
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    open fun dispose() {
        if (isDisposed) return
        parent?.removeChild(this)
        doDispose()
        isDisposed = true
    }

    protected open fun doDispose() {
    }
}
