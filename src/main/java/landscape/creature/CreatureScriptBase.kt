package landscape.creature

import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.PointerEvent
import script.Script
import math.Vector2
import kotlin.math.abs
import util.DirectionUtil

/**
 * A script that drives a creature: begin() when it starts, then the pointer's events on the
 * creature (onPointerEvent, with [pointer] following the drag) while it runs; endScript() hands
 * control back (activate()) and finishes it.
 */
abstract class CreatureScriptBase(val creature: Creature) : ActorScript(creature) {
    val pointer = Pointer()
    private val motionListener: (MotionEvent) -> Unit = { e ->
        pointer.track(e)
        onPointerEvent(e)
    }

    override fun doStart() {
        setTicker(creature.stage?.ticker)
        creature.onMotion.add(motionListener)
        begin()
    }

    override fun doFinish() {
        creature.onMotion.remove(motionListener)
    }

    open fun begin() {
    }

    /** Gives control back to whatever the script took it from. */
    open fun activate() {
    }

    open fun onVisibilityChanged(visible: Boolean) {
    }

    open fun onPointerEvent(e: PointerEvent) {
    }

    fun endScript() {
        activate()
        finish()
    }

    fun setChildScript(script: Script) = runScript(script)

    /** The body is mirrored when the creature faces left. */
    fun shouldMirror(): Boolean = creature.getDirection() == DirectionUtil.LEFT

    /**
     * A pointer's drag: where it went down (stage coordinates) and whether it has moved more than
     * [SLOP] pixels across or up and down since.
     */
    class Pointer {
        var dragStartPoint: Vector2? = null
            private set
        var isHorizontalDragged = false
            private set
        var isVerticalDragged = false
            private set

        fun track(e: MotionEvent) {
            if (e.isDown) {
                dragStartPoint = Vector2(e.x, e.y)
                isHorizontalDragged = false
                isVerticalDragged = false
                return
            }
            val start = dragStartPoint ?: return
            if (e.isMove) {
                if (abs(e.x - start.x) > SLOP) isHorizontalDragged = true
                if (abs(e.y - start.y) > SLOP) isVerticalDragged = true
            } else if (e.isUp || e.isCancel) {
                dragStartPoint = null
            }
        }

        companion object {
            const val SLOP = 10f
        }
    }
}
