package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * A pointer event in stage coordinates; [x] and [y] are made local to each object it is
 * dispatched on. An up that ends a press on the same object without moving far is a tap.
 */
class MotionEvent(val action: Int, var stageX: Float, var stageY: Float) : Event("motion") {
    var x = stageX
    var y = stageY
    var isTapFlag = false

    /** The event is of the first finger down (not of another one of a multi-touch). */
    var isPrimary = true

    fun isDown(): Boolean = action == DOWN

    fun isMove(): Boolean = action == MOVE

    fun isUp(): Boolean = action == UP

    fun isCancel(): Boolean = action == CANCEL

    fun isTap(): Boolean = isTapFlag

    companion object {
        const val DOWN = 0
        const val UP = 1
        const val MOVE = 2
        const val CANCEL = 3
    }
}
