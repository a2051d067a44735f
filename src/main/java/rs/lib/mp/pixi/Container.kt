package rs.lib.mp.pixi

/**
 * A display object that holds children, drawn in list order (the last on top).
 */
open class Container : DisplayObject() {
    val children: MutableList<DisplayObject> = ArrayList()

    fun addChild(child: DisplayObject) {
        addChildAt(child, children.size)
    }

    fun addChildAt(child: DisplayObject, index: Int) {
        child.parent?.removeChild(child)
        children.add(index.coerceIn(0, children.size), child)
        child.parent = this
        child.setStageRecursive(stage)
    }

    fun removeChild(child: DisplayObject) {
        if (!children.remove(child)) return
        child.parent = null
        child.setStageRecursive(null)
    }

    fun getChildByName(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        for (child in children) {
            if (child.name == name) return child
            if (child is Container) child.getChildByNameOrNullRecursive(name)?.let { return it }
        }
        return null
    }

    override fun hitTest(localX: Float, localY: Float): DisplayObject? {
        if (!visible) return null
        for (i in children.indices.reversed()) {
            val child = children[i]
            val hit = child.hitTest((localX - child.x) / child.scaleX, (localY - child.y) / child.scaleY)
            if (hit != null) return hit
        }
        return super.hitTest(localX, localY)
    }

    /** Disposes each child; a disposed child leaves its parent. */
    fun disposeChildren() {
        for (child in children.toList()) child.dispose()
    }

    override fun doDispose() {
        disposeChildren()
        super.doDispose()
    }
}
