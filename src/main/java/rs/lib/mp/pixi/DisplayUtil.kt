package rs.lib.mp.pixi

object DisplayUtil {
    /** The height of [obj]'s hit area as shown (0 without one). */
    fun getHeight(obj: DisplayObject): Float = obj.hitRect?.let { it.height * kotlin.math.abs(obj.scaleY) } ?: 0f

    /**
     * Puts [child] into [parent] at [index] when [visible], or takes it out when not.
     */
    fun setChildVisible(parent: Container, child: DisplayObject, visible: Boolean, index: Int = parent.children.size) {
        if (visible) {
            if (child.parent !== parent) parent.addChildAt(child, if (index < 0) parent.children.size else index)
        } else if (child.parent === parent) {
            parent.removeChild(child)
        }
    }
}
